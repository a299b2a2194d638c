package scouter.lang.args;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Search arguments of the XLog list and histogram readers: time range (epoch ms), objects,
 * elapsed range, one service hash (0 for all) and extra filters by field name.
 */
public class XLogInfoSearchArgs {
	public long from;
	public long to;
	public List<Integer> objList = new ArrayList<Integer>();
	public int fromElapsed = 0;
	// -1 means no upper bound
	public int toElapsed = -1;
	public long serviceHash = 0;
	public Map<String, Object> fileterMap = new HashMap<String, Object>();
	public String order;
	public String orderCmd;
	public String timeZone = TimeZone.getDefault().getID();
}
