package scouter.db.elastic.vo.step;

/**
 * A socket opened to addr:port (type 5).
 */
public class SocketStep extends SingleStep {
	public String addr;
	public int port;
	public int elapsed;
	public long errHash;
	public String errText;
}
