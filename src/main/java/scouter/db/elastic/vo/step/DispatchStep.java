package scouter.db.elastic.vo.step;

/**
 * A call dispatched to another service (type 13).
 */
public class DispatchStep extends SingleStep {
	public long txid;
	public long hash;
	public int elapsed;
	public int cputime;
	public long errHash;
	public String errText;
}
