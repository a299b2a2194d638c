package scouter.db.elastic.vo;

/**
 * One cell of the XLog histogram: a time slot (epoch ms) and an elapsed step with its count and
 * error sum, or a time slot with its average SQL and API call times.
 */
public class XLogHistoVo {
	public long time;
	public int elapsed;
	public long count;
	public double error;
	public double sqlTime;
	public double apiTime;
}
