package scouter.db.elastic.vo.step;

/**
 * A thread dump (type 12): msg is the thread's state then its stack; hashes are the stack
 * frames' hashes.
 */
public class DumpStep extends SingleStep {
	public String hashes;
}
