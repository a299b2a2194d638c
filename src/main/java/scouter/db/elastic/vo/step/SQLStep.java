package scouter.db.elastic.vo.step;

/**
 * An SQL statement (types 2, 8, 16) with its bound parameters, fetched rows and error.
 */
public class SQLStep extends SingleStep {
	public long hash;
	public int elapsed;
	public int cputime;
	public String param;
	public int fetchCount;
	public long errHash;
	public String sql;
	public String errText;
}
