package scouter.db.elastic.vo.step;

/**
 * A task submitted to another thread (type 7).
 */
public class ThreadSumitStep extends SingleStep {
	public long txid;
	public long hash;
	public int elapsed;
	public int cputime;
	public long errHash;
	public String errText;
}
