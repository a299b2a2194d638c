/*
 * Serializes a browser measurement for the collector: write emits the fields in a fixed order and
 * read consumes them in that same order, filling this object and returning it. Numbers go through
 * DataOutputX decimals, strings through text, and the kind as a single byte.
 */
package scouter.lang.pack;

import java.io.IOException;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;

/**
 * One page load or XHR call measured in a user's browser (pack type 91). type is an
 * E2ETypeConstants value; times are in ms, a negative time is not measured. resourceTiming is the
 * page's resource timings as JSON.
 */
public class EndUserPack implements Pack {
	public long endTime;
	public int objHash;
	public String objName;
	public int serviceHash;
	public int parentUrlHash;
	public String uuid;
	public long gxid;
	public byte type;
	public int elapsedTime;
	public int serverTime;
	public int networkTime;
	public int domProcessingTime;
	public int timeToDomComplte;
	public int timeToDomInteracitve;
	public int loadTime;
	public int timeToFirstByteRecv;
	public int connectionTime;
	public int sslConnectionTime;
	public int domainLookupTime;
	public int errorHash;
	public int errorLineNo;
	public int errorFileNameHash;
	public String userIp;
	public int agentHash;
	public String countryCode;
	public int regionHash;
	public String resourceTiming;

	public byte getPackType() {
		return 91;
	}

	/**
	 * The field order here is the wire format: read must mirror it exactly, and a new field has to
	 * go at the same position in both methods, or every later field is read shifted.
	 */
	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(endTime);
		out.writeDecimal(objHash);
		out.writeText(objName);
		out.writeDecimal(serviceHash);
		out.writeDecimal(parentUrlHash);
		out.writeText(uuid);
		out.writeDecimal(gxid);
		// type is written as one raw byte, not a decimal, so read must use readByte at the same
		// place.
		out.writeByte(type);
		out.writeDecimal(elapsedTime);
		out.writeDecimal(serverTime);
		out.writeDecimal(networkTime);
		out.writeDecimal(domProcessingTime);
		out.writeDecimal(timeToDomComplte);
		out.writeDecimal(timeToDomInteracitve);
		out.writeDecimal(loadTime);
		out.writeDecimal(timeToFirstByteRecv);
		out.writeDecimal(connectionTime);
		out.writeDecimal(sslConnectionTime);
		out.writeDecimal(domainLookupTime);
		out.writeDecimal(errorHash);
		out.writeDecimal(errorLineNo);
		out.writeDecimal(errorFileNameHash);
		out.writeText(userIp);
		out.writeDecimal(agentHash);
		out.writeText(countryCode);
		out.writeDecimal(regionHash);
		out.writeText(resourceTiming);
	}

	public Pack read(DataInputX in) throws IOException {
		endTime = in.readDecimal();
		// readDecimal yields a long; the int casts keep the low 32 bits, so a value written from
		// an int comes back unchanged, while endTime and gxid stay long.
		objHash = (int) in.readDecimal();
		objName = in.readText();
		serviceHash = (int) in.readDecimal();
		parentUrlHash = (int) in.readDecimal();
		uuid = in.readText();
		gxid = in.readDecimal();
		type = in.readByte();
		elapsedTime = (int) in.readDecimal();
		serverTime = (int) in.readDecimal();
		networkTime = (int) in.readDecimal();
		domProcessingTime = (int) in.readDecimal();
		timeToDomComplte = (int) in.readDecimal();
		timeToDomInteracitve = (int) in.readDecimal();
		loadTime = (int) in.readDecimal();
		timeToFirstByteRecv = (int) in.readDecimal();
		connectionTime = (int) in.readDecimal();
		sslConnectionTime = (int) in.readDecimal();
		domainLookupTime = (int) in.readDecimal();
		errorHash = (int) in.readDecimal();
		errorLineNo = (int) in.readDecimal();
		errorFileNameHash = (int) in.readDecimal();
		userIp = in.readText();
		agentHash = (int) in.readDecimal();
		countryCode = in.readText();
		regionHash = (int) in.readDecimal();
		resourceTiming = in.readText();
		// Returning this lets a caller read into a new instance and use the result in one
		// expression.
		return this;
	}
}
