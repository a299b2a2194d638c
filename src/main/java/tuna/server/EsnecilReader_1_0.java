/*
 * Runs a daemon thread that, every ten seconds, decides whether the server may operate and
 * publishes the result as Configure.WORKABLE. When the configured license string changes, the
 * thread decodes it through DecodeKey and checks the bound address and port against this machine's
 * interfaces and UDP listen port. It then records the license type, limits and date range. While
 * the dates hold, it compares live agent counts or per-host core counts against those limits. The
 * check results live in fields shared by run, the check methods and getLicenseInfo, and problems
 * are reported through AlertCache, several of them throttled.
 */
package tuna.server;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scouter.lang.CounterKey;
import scouter.lang.ObjectType;
import scouter.lang.TimeTypeEnum;
import scouter.lang.counters.CounterEngine;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.BooleanValue;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.lang.value.TextValue;
import scouter.lang.value.Value;
import scouter.lang.value.ValueEnum;
import scouter.server.ConfObserver;
import scouter.server.Configure;
import scouter.server.CounterManager;
import scouter.server.Logger;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.AlertCache;
import scouter.server.core.cache.CounterCache;
import scouter.util.DateUtil;
import scouter.util.ThreadUtil;

public class EsnecilReader_1_0 extends Thread implements IEsnecilReader {
	private static EsnecilReader_1_0 instance = null;

    /**
     * Lazily creates and starts the single checker thread; synchronized so that only one is ever
     * started.
     */
    public static final synchronized EsnecilReader_1_0 getInstance() {
        if(instance == null ){
            instance = new EsnecilReader_1_0 ();
            instance.setDaemon(true);
            instance.setName(ThreadUtil.getName(instance));
            instance.start();
        }
        return instance;
    }
    
    Configure conf = Configure.getInstance();
    int licenseHash; 
    Set<String> addressSet = new HashSet<String>();
    
    String user;
    String from;
    String to;
    /**
     * Limits start at Integer.MAX_VALUE so that no object-count check can fail before a decoded
     * license sets real limits.
     */
    int javaeeCount = Integer.MAX_VALUE;
    int hostCount = Integer.MAX_VALUE;
    int mariaCount = Integer.MAX_VALUE;
    int otherCount = Integer.MAX_VALUE;
    int allowedCoreCount;
    
    /**
     * Registers a configuration-change hook that interrupts this thread, waking it from its pause
     * between checks so that a newly configured license is picked up sooner.
     */
    private EsnecilReader_1_0 () {
    	init();
        ConfObserver.put(EsnecilReader_1_0.class.getName(), new Runnable(){
            public void run(){
                instance.interrupt();
            }
        });    	
    	
    }
    
    /**
     * Marks the server not workable until a license passes. It then collects every address of
     * every local interface for the address check; a SocketException leaves only the addresses
     * gathered before it.
     */
    private void init() {
    	Configure.WORKABLE = false;
    	licenseHash = 0;
    	try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				NetworkInterface net = nets.nextElement();
				Enumeration<InetAddress> inet = net.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress addr = inet.nextElement();
					addressSet.add(addr.getHostAddress());
				}

			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * These flags are combined into WORKABLE. addressOk, coreCountOk and objCountOk start true but
     * durationOk starts false, so nothing works until a license's date range has been accepted.
     */
    boolean addressOk = true;
    boolean durationOk = false;
    boolean coreCountOk = true;
    boolean objCountOk = true;
    int type;
    int currentCoreCount;
    int currentJava, currentHost, currentMaria, currentOther;
    /**
     * Times in milliseconds of the last check or alert. All start at zero, so the first duration
     * check and the first throttled alert of each kind always go through.
     */
    long lastCheckDurationTime, lastNoLicense, lastExceedObjectTime, lastNotAddress;
    
	public void run(){
		while(true) {
			try {
				// The inner loop makes at most one decoding pass. break leaves it, and continue
				// re-enters it only to find the hash now matching, which falls through to the
				// final break.
				while(true) {
					String key = conf.getValue("license");
					if (key != null) {
						// Decoding happens only when the key's hash differs from the last one
						// seen, so an unchanged key costs just one hashCode call per cycle.
						if (licenseHash != key.hashCode()) {
							licenseHash = key.hashCode();
							Value[] value = DecodeKey.decode(key);
							if (value == null) {
								durationOk = false;
								System.out.println("license is invalid, please check the 'license' in the Config file");
								break;
							}
							if (value.length < 6) {
								System.out.println("license is invalid");
								break;
							}
							// Decoded layout: [0] the "host:port" the server must run on, [1]
							// license type, [2] user, [3] start date, [4] end date, [5] list of
							// limits.
							String address = ((TextValue) value[0]).value;
							type = (int)((DecimalValue) value[1]).value;
							user = ((TextValue) value[2]).value;
							from = ((TextValue) value[3]).value;
							to = ((TextValue) value[4]).value;
							ListValue listValue = (ListValue) value[5];
																						
							if (type == 3) {
								addressOk = true;
							} else {
								String[] addr = address.split(":");
								try {
									if (addressSet.contains(addr[0]) == false || conf.net_udp_listen_port != Integer.valueOf(addr[1])) {
										Configure.WORKABLE = false;
										addressOk = false;
										alertNotAddress();
										continue;
									}
									addressOk = true;
								} catch(Exception e) {
									Configure.WORKABLE = false;
									addressOk = false;
									alertNotAddress();
									continue;
								}
							}
							
							boolean okType = false;
							// Type 1 takes one core limit. Types 2 and 3 take four object limits,
							// in order JavaEE, host, MariaPlugin, other. Any other type is
							// rejected.
							switch (type) {
							case 1:
								allowedCoreCount  = listValue.getInt(0);
								okType = true;
								break;
							case 2:
							case 3:
								javaeeCount = listValue.getInt(0);
								hostCount = listValue.getInt(1);
								mariaCount = listValue.getInt(2);
								otherCount = listValue.getInt(3);
								okType = true;
								break;
							}
							if (okType) {
								String today = DateUtil.yyyymmdd();
								// Both bounds are inclusive, so a license whose start and end
								// dates are both today passes.
								durationOk = DateUtil.yyyymmdd(from) <= DateUtil.yyyymmdd(today)
										&& DateUtil.yyyymmdd(today) <= DateUtil.yyyymmdd(to);
								if (durationOk) {
									System.out.println("license ok : " + user + "  " + from + " ~ " + to);
									switch (type) {
									case 1:
										System.out.println("Allowed CoreCount : " + allowedCoreCount);
										break;
									case 2:
									case 3:
										System.out.println("Allowed JavaEE : " + javaeeCount);
										System.out.println("Allowed Host : " + hostCount);
										System.out.println("Allowed MariaPlugin : " + mariaCount);
										break;
									}
									alertLicenseOk();
								} else {
									System.out.println("license is invalid");
								}
							} else {
								System.out.println("license is invalid");
							}
						}
					}
					break;
				}
				
				// checkDuration can clear durationOk, which is why the count checks test it again.
				if(durationOk){
					checkDuration();
				}
				
				if (durationOk) {
					switch (type) {
					case 1:
						checkExceedCoreCount();
						break;
					case 2:
					case 3:
						checkExceedObject();
						break;
					}
				}
				
				// All four flags must hold. On failure alertNoLicense is called every cycle, but
				// its own throttle limits it to one alert per 30 seconds.
				Configure.WORKABLE = addressOk && durationOk && coreCountOk && objCountOk;
				if (Configure.WORKABLE == false) {
					alertNoLicense();
				}																
			} catch (Throwable th) {
				// Any error is logged and the loop continues, leaving the previous WORKABLE value
				// in place until the next cycle.
				Logger.println("", 300, "LicenseChecker Error", th); 
			}
			ThreadUtil.sleep(10000);
		}
	}
	
	/**
	 * Counts cores only for live, non-sub objects under javaee or mariad types, using each one's
	 * realtime core_info counter (a list of host name, then core count). Each host is counted
	 * once, using its smallest reported value. For example, host A reporting 8 and 4 and host B
	 * reporting 16 total 4 + 16 = 20.
	 */
	private void checkExceedCoreCount() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		Map<String, Integer> coreMap = new HashMap<String, Integer>();
		List<Object> objHashList = AgentManager.getObjHashList();
		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash);
			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if (ot == null || ot.isSubObject()) continue;
				if (engine.isChildOf(op.objType, "javaee") || engine.isChildOf(op.objType, "mariad")) {
					Value v = CounterCache.get(new CounterKey(objHash, "core_info", TimeTypeEnum.REALTIME));
					if (v != null && v.getValueType() == ValueEnum.LIST) {				
						ListValue lv = (ListValue)v;
						String hostName = lv.getString(0);
						int coreCount = lv.getInt(1);
						if (coreMap.containsKey(hostName)) {
							if (coreMap.get(hostName) > coreCount) {
								coreMap.put(hostName, coreCount);
							}
						} else {
							coreMap.put(hostName, coreCount);
						}
					} else {
						// Sent every cycle for each object lacking the counter, with no throttle;
						// such objects add nothing to the total.
						alertCannotCheckCore(op.objName);
					}
				}
			}
		}
		
		Iterator<String> itr = coreMap.keySet().iterator();
		int totalCount = 0;
		while(itr.hasNext()) {
			totalCount += coreMap.get(itr.next());
		}
																
		currentCoreCount = totalCount;
		if (totalCount <= allowedCoreCount) {
			coreCountOk = true;
		} else {
			// An alert is raised only on the transition from within the limit to over it, not on
			// every cycle the count stays over.
			if (coreCountOk) {
				alertExceedCore(totalCount);
			}
			coreCountOk = false;
		}
	}
	
	/**
	 * Each live, non-sub object counts once, in the first matching class in the order javaee,
	 * host, mariad, then other. The counters are reset at the start of each call.
	 */
	private void checkExceedObject() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		List<Object> objHashList = AgentManager.getObjHashList();
		currentJava = 0;
		currentHost = 0;
		currentMaria = 0;
		currentOther = 0;
		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash);
			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if (ot == null || ot.isSubObject()) continue;
				if (engine.isChildOf(op.objType, "javaee")) {
					currentJava++;
				} else if (engine.isChildOf(op.objType, "host")) {
					currentHost++;
				} else if (engine.isChildOf(op.objType, "mariad")) {
					currentMaria++;
				} else {
					currentOther++;
				}
			}
		}
		
		boolean countOk = true;
		
		if (currentJava > javaeeCount) {
			alertExceedObject("JavaEE", currentJava, javaeeCount);
			countOk = false;
		}
		
		if (currentHost > hostCount) {
			alertExceedObject("Host", currentHost, hostCount);
			countOk = false;
		}
		
		if (currentMaria > mariaCount) {
			alertExceedObject("MariaPlugin", currentMaria, mariaCount);
			countOk = false;
		}
		
		// Exceeding the Other limit only raises an alert; it never clears countOk, so it does not
		// affect WORKABLE.
		if (currentOther > otherCount) {
			alertExceedObject("Other", currentOther, otherCount);
		}
		
		
		// Returning to within limits after a breach sends the license-ok alert again.
		if (!objCountOk && countOk) {
			alertLicenseOk();
		}
		objCountOk = countOk;
	}
	
	/**
	 * Does its work at most once per interval.
	 */
	private void checkDuration() {
		long now = System.currentTimeMillis();
		// re-check every 6 hours
		if(now > lastCheckDurationTime + 21600000L){      			
			lastCheckDurationTime = now;
			long today = DateUtil.yyyymmdd(DateUtil.yyyymmdd());
			// Adding one day keeps the end date itself valid; expiry starts on the following day.
			long endTime = DateUtil.yyyymmdd(to) + 86400000L;
			if (today >= endTime) {
				durationOk = false;
				alertLicenseOver();
				System.out.println("*** License has expired. ***");
			} else {									
				int leftDays = (int) ((endTime % today)/86400000L - 1);
				// Warnings go out at 0 through 7 days left and at exactly 15 and 30. Each
				// qualifying check, one per six hours, sends another.
				if (leftDays >= 0 && leftDays <= 7) {
					alertLicenseWarning(leftDays);
				} else if (leftDays == 15) {
					alertLicenseWarning(leftDays);
				} else if (leftDays == 30) {
					alertLicenseWarning(leftDays);
				}
			}
		}
	}
	
	private void alertLicenseOver() {
		AlertPack p = new AlertPack();
		p.level = 0;
		p.title = "LICENSE_EXPIRATION";
		p.message = "License has expired.\nPlease reissue license.";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);		
	}
	
	private void alertLicenseWarning(int leftday) {
		AlertPack p = new AlertPack();
		p.level = 1;
		p.title = "LICENSE_WARNING";
		p.message = "Valid license remains " + leftday + " day(s).";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);		
	}
	
	/**
	 * Throttled to one alert per 30 seconds through lastNoLicense.
	 */
	private void alertNoLicense() {
		long now = System.currentTimeMillis();
		if (now < lastNoLicense + 30000L) {
			return;
		}
		lastNoLicense = now;
        AlertPack p = new AlertPack();
        p.level = 0;
        p.title = "NO_TUNA_LICENSE";
        p.message = "No TunA License!! Please check";
        p.time = now;
        p.objType = "tuna";
        AlertCache.put(p);
	}
	
	/**
	 * Not throttled. It is sent on each successful decode and on recovery from an object-count
	 * breach.
	 */
	private void alertLicenseOk() {
        AlertPack p = new AlertPack();
        p.level = 0;
        p.title = "TUNA_LICENSE_OK";
        p.message = user + "\nLicense Ok.\n" + from + " ~ " + to;
        p.time = System.currentTimeMillis();
        p.objType = "tuna";
        AlertCache.put(p);
	}
	
	private void alertExceedCore(int coreCount) {
        AlertPack p = new AlertPack();
        p.level = 0;
        p.title = "EXCEED_CORE_COUNT";
        p.message = "Current total count : " + coreCount + "\nAllowed count : " + allowedCoreCount; 
        p.time = System.currentTimeMillis();
        p.objType = "tuna";
        AlertCache.put(p);
	}
	
	private void alertCannotCheckCore(String objName) {
        AlertPack p = new AlertPack();
        p.level = 1;
        p.title = "CANNOT_CHECK_CORE_COUNT";
        p.message = objName + "'s core cannot be counted."; 
        p.time = System.currentTimeMillis();
        p.objType = "tuna";
        AlertCache.put(p);
	}
	
	/**
	 * One timestamp serves all object types, so within five minutes of any exceed alert the others
	 * are dropped. If JavaEE and Host both exceed in one cycle, only the JavaEE alert is sent.
	 */
	private void alertExceedObject(String type, int count, int allowedCount) {
		long now = System.currentTimeMillis();
		if (now < lastExceedObjectTime + 300000L) {
			return;
		}
		lastExceedObjectTime = now;
		
        AlertPack p = new AlertPack();
        p.level = 0;
        p.title = "EXCEED_OBJ_COUNT";
        p.message = "Current " + type + " count : " + count + "\nAllowed count : " + allowedCount; 
        p.time = System.currentTimeMillis();
        p.objType = "tuna";
        AlertCache.put(p);
	}
	
	/**
	 * Follows the same 30-second throttle as alertNoLicense, with its own timestamp.
	 */
	private void alertNotAddress() {
		long now = System.currentTimeMillis();
		if (now < lastNotAddress + 30000L) {
			return;
		}
		lastNotAddress = now;
        AlertPack p = new AlertPack();
        p.level = 0;
        p.title = "NOT_AUTHENTICATED_SERVER";
        p.message = "The server is not authenticated"; 
        p.time = now;
        p.objType = "tuna";
        AlertCache.put(p);
	}

	/**
	 * Snapshot for clients. The common fields are always present; limit and current-count pairs
	 * appear only for types 1, 2 and 3. Before any license is decoded, type is 0 and user, from
	 * and to are null.
	 */
	public MapValue getLicenseInfo() {
		MapValue mv = new MapValue();
		mv.put("state", new BooleanValue(Configure.WORKABLE));
		mv.put("ver", "1.0");
		mv.put("user", user);
		mv.put("type", type);
		mv.put("from", from);
		mv.put("to", to);
		
		switch (type) {
		case 1:
			mv.put("core", allowedCoreCount);
			mv.put("cu_core", currentCoreCount);
			break;
		case 2:
		case 3:
			mv.put("java", javaeeCount);
			mv.put("cu_java", currentJava);
			mv.put("host", hostCount);
			mv.put("cu_host", currentHost);
			mv.put("maria", mariaCount);
			mv.put("cu_maria", currentMaria);
			mv.put("other", otherCount);
			mv.put("cu_other", currentOther);
			break;
		}
		return mv;
	}

	/**
	 * Prints each local interface address, the same set init gathers for matching the license's
	 * host part.
	 */
	public static void main(String[] args) {
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				NetworkInterface net = nets.nextElement();
				Enumeration<InetAddress> inet = net.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress addr = inet.nextElement();
					System.out.println(addr.getHostAddress());
				}
				
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
	}
	

}
