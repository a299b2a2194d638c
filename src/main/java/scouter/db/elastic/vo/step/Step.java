package scouter.db.elastic.vo.step;

/**
 * One step of a stored profile, as the profile reader returns it: its step type and its text.
 */
public abstract class Step {
	public byte type;
	public String msg;
}
