package scouter.db.elastic.vo.step;

/**
 * Summary of one method's calls (type 11).
 */
public class MethodSumStep extends SummaryStep {
	public long hash;
	public int elapsed;
	public int count;

	public MethodSumStep() {
		type = 11;
	}
}
