package scouter.db.elastic.vo.step;

/**
 * A step with its own place in the profile: parent step, index and start time (ms from the
 * transaction's start).
 */
public abstract class SingleStep extends Step {
	public int parent;
	public int index;
	public int startTime;
}
