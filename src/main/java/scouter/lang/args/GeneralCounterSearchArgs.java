package scouter.lang.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Search arguments of the counter history: counters of objects over a time range, and the
 * columns each row carries.
 */
public class GeneralCounterSearchArgs {
	public long from;
	public long to;
	public List<Integer> objList = new ArrayList<Integer>();
	public List<String> counterList = new ArrayList<String>();
	public List<String> columnList = new ArrayList<String>();
}
