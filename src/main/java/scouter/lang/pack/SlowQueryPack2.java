package scouter.lang.pack;

import java.io.IOException;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;

/**
 * A piece of a database's slow query log as its agent reads it, not yet parsed (pack type 112).
 */
public class SlowQueryPack2 implements Pack {
	public long time;
	public int objHash;
	public byte[] buffer;

	public byte getPackType() {
		return 112;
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
