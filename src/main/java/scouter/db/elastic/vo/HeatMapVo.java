package scouter.db.elastic.vo;

/**
 * One heat map time slot of an object as stored: time in seconds, and the transaction count of
 * each elapsed-time cell.
 */
public class HeatMapVo {
	public int objHash;
	public long time;
	public long[] values;
}
