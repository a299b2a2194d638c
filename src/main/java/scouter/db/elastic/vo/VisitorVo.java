package scouter.db.elastic.vo;

/**
 * Visitor count of an object for the hour that starts at time (ms); div 0 is that hour, div 1
 * the day so far.
 */
public class VisitorVo {
	public int objHash;
	public long time;
	public long count;
	public int div;
}
