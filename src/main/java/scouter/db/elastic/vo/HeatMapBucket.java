package scouter.db.elastic.vo;

/**
 * One elapsed-time cell of a heat map time slot: how many transactions fell in it, and whether
 * any of them ended in error.
 */
public class HeatMapBucket {
	public int count;
	public boolean error;
}
