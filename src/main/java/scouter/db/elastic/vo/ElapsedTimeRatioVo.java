package scouter.db.elastic.vo;

/**
 * Time a profile spent in SQL and in API calls (ms).
 */
public class ElapsedTimeRatioVo {
	public double sqlTime;
	public double apiTime;
}
