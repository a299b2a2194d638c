package scouter.db.elastic.vo.step;

/**
 * A plain message (type 3).
 */
public class MsgStep extends SingleStep {
}
