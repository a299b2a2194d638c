package scouter.lang.args;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search arguments of the top-N transactions: the services ranked by kind (1 average elapsed, 2
 * calls, 3 errors, 4 average SQL time, 5 average API time).
 */
public class TopTxSearchArgs {
	public long from;
	public long to;
	public List<Integer> objList = new ArrayList<Integer>();
	public long serviceHash = 0;
	public Map<String, Object> fileterMap = new HashMap<String, Object>();
	public int top = 10;
	public int shard_size = 0;
	public int kind = 1;
}
