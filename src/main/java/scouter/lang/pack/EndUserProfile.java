/*
 * Carries one resource timing of a page view across the wire; write and read walk the six fields
 * in the same order, and toString prints every field but time for logs.
 */
package scouter.lang.pack;

import java.io.IOException;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;

/**
 * One resource timing of a page view (EndUserPack.uuid): resource text hash ("res"), type, start
 * offset and duration (pack type 92).
 */
public class EndUserProfile implements Pack {
	public long time;
	public String uuid;
	public int hash;
	public String type;
	public int start;
	public int duration;

	public byte getPackType() {
		return 92;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(time);
		out.writeText(uuid);
		out.writeDecimal(hash);
		out.writeText(type);
		out.writeDecimal(start);
		out.writeDecimal(duration);
	}

	/**
	 * Reads in write's order; hash, start and duration come back from longs as ints.
	 */
	public Pack read(DataInputX in) throws IOException {
		time = in.readDecimal();
		uuid = in.readText();
		hash = (int) in.readDecimal();
		type = in.readText();
		start = (int) in.readDecimal();
		duration = (int) in.readDecimal();
		return this;
	}

	public String toString() {
		return "EndUserProfile uuid=" + uuid + " hash=" + hash + " type=" + type + " start=" + start + " duration="
				+ duration;
	}
}
