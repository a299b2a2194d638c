package scouter.lang.args;

/**
 * Search arguments of one transaction's profile: its time (picks the daily index), txid and
 * object, a page of steps (from, size), and its error hash (0 for none).
 */
public class XLogProfileSearchArgs {
	public long time;
	public long txid;
	public int objHash;
	public int from = 0;
	public int size = 10000;
	public boolean elapsedOrderBy = false;
	public long error = 0;
}
