package scouter.lang.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Search arguments of the top-N SQL statements and of one statement's (hash) resource histogram;
 * kind 0 ranks by average elapsed, 1 by calls.
 */
public class TopSqlSearchArgs {
	public long from;
	public long to;
	public List<Integer> objList = new ArrayList<Integer>();
	public long serviceHash = 0;
	public long hash = 0;
	public int top = 10;
	public int shard_size = 0;
	public int kind = 0;
}
