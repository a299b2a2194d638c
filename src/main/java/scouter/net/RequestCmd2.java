package scouter.net;

/**
 * The collector's request commands as the extension uses them: upstream's RequestCmd set, loaded
 * before the collector serves its first request.
 */
public class RequestCmd2 extends RequestCmd {

	public static void init() {
		// Loading the class runs RequestCmd's static set-up of the command sets.
	}
}
