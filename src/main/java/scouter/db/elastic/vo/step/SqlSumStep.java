package scouter.db.elastic.vo.step;

/**
 * Summary of one SQL statement's runs (type 21).
 */
public class SqlSumStep extends SummaryStep {
	public long hash;
	public int elapsed;
	public int count;
	public int errCount;

	public SqlSumStep() {
		type = 21;
	}
}
