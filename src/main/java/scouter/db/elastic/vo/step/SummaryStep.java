package scouter.db.elastic.vo.step;

/**
 * A summary of many steps (kept when the profile overflowed); only its index.
 */
public abstract class SummaryStep extends Step {
	public int index;
}
