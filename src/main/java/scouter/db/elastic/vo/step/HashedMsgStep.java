package scouter.db.elastic.vo.step;

/**
 * A message known by its hash, with one number (type 9).
 */
public class HashedMsgStep extends SingleStep {
	public long hash;
	public int iparam;
}
