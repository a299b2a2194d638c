package scouter.db.elastic.vo.step;

/**
 * Summary of the sockets opened to one addr:port (type 42).
 */
public class SocketSumStep extends SummaryStep {
	public String addr;
	public int port;
	public int elapsed;
	public int count;
	public int errCount;

	public SocketSumStep() {
		type = 42;
	}
}
