package scouter.db.elastic.vo.step;

/**
 * A method call (types 1, 10); msg is the method name.
 */
public class MethodStep extends SingleStep {
	public long hash;
	public int elapsed;
	public int cputime;
}
