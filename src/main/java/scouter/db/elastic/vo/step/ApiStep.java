package scouter.db.elastic.vo.step;

/**
 * An outgoing API call (types 6, 15) to addr; msg is addr and the call's text.
 */
public class ApiStep extends SingleStep {
	public long txid;
	public long hash;
	public int elapsed;
	public int cputime;
	public long errHash;
	public String addr = "";
	public String errText;
}
