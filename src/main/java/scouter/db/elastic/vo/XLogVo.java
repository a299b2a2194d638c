package scouter.db.elastic.vo;

/**
 * One stored XLog as the list reader reads it; texts (service, referer, error) are looked up from
 * their hashes.
 */
public class XLogVo {
	public long txid;
	public long gxid;
	public int objHash;
	public String startTime;
	public int elapsed;
	public int serviceHash;
	public String service;
	public int sqlCount;
	public int sqlTime;
	public String ipaddr;
	public int kbytes;
	public int cpu;
	public int rsCount;
	public int updateCount;
	public int apicallTime;
	public int apicallCount;
	public String serviceParamKey;
	public int refererHash;
	public String referer;
	public int errorHash;
	public String errorMsg;
}
