/*
 * Holds one transaction of a gxid's call tree as a plain bean: identity and caller fields, its
 * measurements, its depth, and a child list that forms the tree. calMaxDepth walks that tree
 * recursively to find the deepest depth. maxDepth, gapByGx and totalTime are filled only through
 * their setters, so storing calMaxDepth's result in maxDepth is up to the caller.
 */
package scouter.db.elastic.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * One transaction of a global transaction (gxid) and the transactions it called, as a tree.
 */
public class XLogTopologyVo {
	private String gxid;
	private String txid;
	private String caller;
	private String service;
	private String error;
	private String ipaddr;
	private long objHash;
	private long startTime;
	private long elapsed;
	private long kbytes;
	private long apiCallTime;
	private int sqlCount;
	private int cpu;
	private int rsCount;
	private int updateCount;
	private int depth;
	private int maxDepth;
	private long gapByGx;
	private long totalTime;
	/**
	 * Never null and has no setter: children are added to the list getChildTxList returns, which
	 * is this field itself.
	 */
	private List<XLogTopologyVo> childTxList = new ArrayList<XLogTopologyVo>();

	/** The depth of the deepest transaction under (and including) this one. */
	public int calMaxDepth() {
		// Starts from this node's own depth, so a leaf returns its depth; e.g. depth 1 with
		// children at 2 and a grandchild at 3 returns 3. The children must form a tree, since a
		// list that leads back to an ancestor would recurse without end.
		int max = depth;
		for (XLogTopologyVo child : childTxList) {
			// Each child answers for its whole subtree, so one pass over the direct children
			// covers every level.
			max = Math.max(max, child.calMaxDepth());
		}
		return max;
	}

	public String getGxid() { return gxid; }
	public void setGxid(String gxid) { this.gxid = gxid; }
	public String getTxid() { return txid; }
	public void setTxid(String txid) { this.txid = txid; }
	public String getCaller() { return caller; }
	public void setCaller(String caller) { this.caller = caller; }
	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
	public String getIpaddr() { return ipaddr; }
	public void setIpaddr(String ipaddr) { this.ipaddr = ipaddr; }
	public long getObjHash() { return objHash; }
	public void setObjHash(long objHash) { this.objHash = objHash; }
	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getElapsed() { return elapsed; }
	public void setElapsed(long elapsed) { this.elapsed = elapsed; }
	public long getKbytes() { return kbytes; }
	public void setKbytes(long kbytes) { this.kbytes = kbytes; }
	public long getApiCallTime() { return apiCallTime; }
	public void setApiCallTime(long apiCallTime) { this.apiCallTime = apiCallTime; }
	public int getSqlCount() { return sqlCount; }
	public void setSqlCount(int sqlCount) { this.sqlCount = sqlCount; }
	public int getCpu() { return cpu; }
	public void setCpu(int cpu) { this.cpu = cpu; }
	public int getRsCount() { return rsCount; }
	public void setRsCount(int rsCount) { this.rsCount = rsCount; }
	public int getUpdateCount() { return updateCount; }
	public void setUpdateCount(int updateCount) { this.updateCount = updateCount; }
	public int getDepth() { return depth; }
	public void setDepth(int depth) { this.depth = depth; }
	public int getMaxDepth() { return maxDepth; }
	public void setMaxDepth(int maxDepth) { this.maxDepth = maxDepth; }
	public long getGapByGx() { return gapByGx; }
	public void setGapByGx(long gapByGx) { this.gapByGx = gapByGx; }
	public long getTotalTime() { return totalTime; }
	public void setTotalTime(long totalTime) { this.totalTime = totalTime; }
	public List<XLogTopologyVo> getChildTxList() { return childTxList; }
}
