package scouter.lang.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Search arguments of the counter group-by: counters of objects over a time range, grouped by
 * columns (objHash and counter when none), with the stats (avg, max, min, cardinality, count) of
 * each group.
 */
public class GroupBySearchArgs {
	public long from;
	public long to;
	public List<Integer> objList = new ArrayList<Integer>();
	public List<String> counterList = new ArrayList<String>();
	public List<String> statList = new ArrayList<String>();
	public List<String> groupbyColumns = new ArrayList<String>();
	public String order = "asc";
	// 0 takes es_composite_bucket_size
	public int bucketSize = 0;
}
