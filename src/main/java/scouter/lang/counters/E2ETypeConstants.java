package scouter.lang.counters;

/**
 * Kinds of EndUserPack: a page (document) load or an XHR call.
 */
public class E2ETypeConstants {
	public static final byte DOCUMENT = 1;
	public static final byte XHR = 2;
}
