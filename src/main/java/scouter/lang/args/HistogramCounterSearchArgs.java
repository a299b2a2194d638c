package scouter.lang.args;

/**
 * Search arguments of the counter histogram: the group-by arguments plus the time field and its
 * bucket (interval of intervalUnit: seconds, minutes, hours, days, weeks or months; "" picks one
 * from the range).
 */
public class HistogramCounterSearchArgs extends GroupBySearchArgs {
	public String field = "ctime";
	public String intervalUnit = "";
	public int interval = 0;
}
