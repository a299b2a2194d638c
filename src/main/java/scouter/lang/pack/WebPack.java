/*
 * Serializes a web server request record: write and read walk the same nine fields in one order,
 * numbers as decimals and strings as text, and read returns the filled object.
 */
package scouter.lang.pack;

import java.io.IOException;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;

/**
 * One request served by a web server, as its agent sends it (pack type 90).
 */
public class WebPack implements Pack {
	public long time;
	public int objHash;
	public String objName;
	public int serviceHash;
	public String uuid;
	public long startTime;
	public long endTime;
	public String userIp;
	public int status;

	public byte getPackType() {
		return 90;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(time);
		out.writeDecimal(objHash);
		out.writeText(objName);
		out.writeDecimal(serviceHash);
		out.writeText(uuid);
		out.writeDecimal(startTime);
		out.writeDecimal(endTime);
		out.writeText(userIp);
		out.writeDecimal(status);
	}

	public Pack read(DataInputX in) throws IOException {
		time = in.readDecimal();
		objHash = (int) in.readDecimal();
		objName = in.readText();
		serviceHash = (int) in.readDecimal();
		uuid = in.readText();
		startTime = in.readDecimal();
		endTime = in.readDecimal();
		userIp = in.readText();
		// status travels as a decimal and is cast back to int, while startTime and endTime stay
		// long.
		status = (int) in.readDecimal();
		return this;
	}
}
