/*
 * Serializes a parsed slow query entry: write emits its fields in a fixed order, with the
 * statement, normalized statement and plan carried only as hashes, and read refills this object in
 * the same order and returns it.
 */
package scouter.lang.pack;

import java.io.IOException;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;

/**
 * One slow query parsed out of a slow query log; its texts are sent as "sql"/"sqlplan" text packs
 * and referred to by hash (pack type 110).
 */
public class SlowQueryPack implements Pack {
	public long time;
	public int objHash;
	public String user;
	public String host;
	public String threadId;
	public String db;
	public boolean qcHit;
	public int queryTime;
	public int lockTime;
	/**
	 * Row counts and startTime are kept as text, not numbers, and travel with writeText.
	 */
	public String rowsSent;
	public String rowsExamined;
	public String startTime;
	public int sqlHash;
	public int normalizedSqlHash;
	public int planHash;

	public byte getPackType() {
		return 110;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeDecimal(time);
		out.writeDecimal(objHash);
		out.writeText(user);
		out.writeText(host);
		out.writeText(threadId);
		out.writeText(db);
		// qcHit is written with writeBoolean, so read must use readBoolean at this same position.
		out.writeBoolean(qcHit);
		out.writeDecimal(queryTime);
		out.writeDecimal(lockTime);
		out.writeText(rowsSent);
		out.writeText(rowsExamined);
		out.writeText(startTime);
		out.writeDecimal(sqlHash);
		out.writeDecimal(normalizedSqlHash);
		out.writeDecimal(planHash);
	}

	/**
	 * Any change of order in write must be matched here, or all later fields are misread.
	 */
	public Pack read(DataInputX in) throws IOException {
		time = in.readDecimal();
		objHash = (int) in.readDecimal();
		user = in.readText();
		host = in.readText();
		threadId = in.readText();
		db = in.readText();
		qcHit = in.readBoolean();
		queryTime = (int) in.readDecimal();
		lockTime = (int) in.readDecimal();
		rowsSent = in.readText();
		rowsExamined = in.readText();
		startTime = in.readText();
		sqlHash = (int) in.readDecimal();
		normalizedSqlHash = (int) in.readDecimal();
		planHash = (int) in.readDecimal();
		return this;
	}
}
