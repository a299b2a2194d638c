package scouter.lang.pack;

import java.io.IOException;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;

/**
 * A piece of a server's error log as its agent reads it (pack type 111).
 */
public class ErrorLogPack implements Pack {
	public long time;
	public int objHash;
	public byte[] buffer;

	public byte getPackType() {
		return 111;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(time);
		out.writeDecimal(objHash);
		out.writeBlob(buffer);
	}

	public Pack read(DataInputX in) throws IOException {
		time = in.readDecimal();
		objHash = (int) in.readDecimal();
		buffer = in.readBlob();
		return this;
	}
}
