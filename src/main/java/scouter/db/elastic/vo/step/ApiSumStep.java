package scouter.db.elastic.vo.step;

/**
 * Summary of one API call's runs (type 43).
 */
public class ApiSumStep extends SummaryStep {
	public long hash;
	public int elapsed;
	public int count;
	public int errCount;

	public ApiSumStep() {
		type = 43;
	}
}
