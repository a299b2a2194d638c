package scouter.db.elastic.vo.step;

/**
 * A message with parameters and a level (type 17).
 */
public class ParamMsgStep extends SingleStep {
	public long hash;
	public int elapsed;
	public String param;
	public int level;
}
