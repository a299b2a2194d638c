/*
 * Runs a background license check that keeps the server's global WORKABLE flag in step with a
 * license key read from the configuration. The singleton thread wakes every 10 seconds and decodes
 * the key again only when its text changes. It checks the bound address, the validity dates and
 * either a CPU-core budget or agent-count budgets, depending on the license type. Failures and
 * recoveries are reported through alert packs, most of them throttled, and getLicenseInfo exposes
 * the last decoded terms and current counts.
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
import scouter.lang.counters.CounterEngine;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.BooleanValue;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.lang.value.TextValue;
import scouter.lang.value.Value;
import scouter.server.ConfObserver;
import scouter.server.Configure;
import scouter.server.CounterManager;
import scouter.server.Logger;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.AlertCache;
import scouter.server.core.cache.CounterCache;
import scouter.util.DateUtil;
import scouter.util.ThreadUtil;

public class EsnecilReader_1_2 extends Thread implements IEsnecilReader {
	private static EsnecilReader_1_2 instance = null;
	
	/**
	 * Lazily creates the one checker and starts it as a daemon thread, so it never keeps the JVM
	 * alive; synchronized so concurrent first callers cannot start two loops.
	 */
	public static final synchronized EsnecilReader_1_2 getInstance() {
		if (instance == null) {
			instance = new EsnecilReader_1_2();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}
	
	/**
	 * The decoded terms, counters and ok flags below are written only by the run loop, while
	 * getLicenseInfo reads them from callers' threads.
	 */
	Configure conf = Configure.getInstance();
	/**
	 * Hash of the last processed key text, used so decoding happens only when the configured key
	 * changes; 0 means nothing has been processed yet.
	 */
	int licenseHash;
	/**
	 * Every host address of every local network interface, against which an address-bound license
	 * is matched.
	 */
	Set<String> addressSet = new HashSet<String>();

	
	String user;
	String from;
	String to;
	
	/**
	 * Object limits start at Integer.MAX_VALUE, so the object checks cannot fail before a type 2
	 * or 3 license has set real limits.
	 */
	int allowedJavaee = Integer.MAX_VALUE;
	int overJavaee = Integer.MAX_VALUE;
	int allowedMaria = Integer.MAX_VALUE;
	int overMaria = Integer.MAX_VALUE;
	int allowedCoreCount;
	int overCoreCount;
	
	/**
	 * Registers a configuration observer that interrupts the running checker thread whenever the
	 * configuration is reloaded.
	 */
	private EsnecilReader_1_2() {
		init();
		ConfObserver.put(EsnecilReader_1_2.class.getName(), new Runnable() {
			public void run() {
				instance.interrupt();
			}
		});
	}

	private void init() {
		// The server starts unusable until a full pass of run has validated a license.
		Configure.WORKABLE = false;
		this.licenseHash = 0;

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

	boolean addressOk = true;
	/**
	 * Starts false, so without a decodable key in the configuration WORKABLE stays false and the
	 * no-license alert keeps firing.
	 */
	boolean durationOk = false;
	boolean coreCountOk = true;
	boolean objCountOk = true;
	boolean ncdOk = true;
	
	int type; 
	int currentCoreCount;
	int currentJava;
	int currentMaria;
	
	/**
	 * Number of consecutive passes that saw at least one non-NCD JavaEE agent; reset to 0 by a
	 * clean pass.
	 */
	int nonNcdChecked;
	public void run() {
		while (true) {
			try {
				String key = conf.getValue("license");
				// A null key leaves all flags as they were, and an unchanged key skips decoding,
				// so only the periodic checks below run.
				if (key != null && this.licenseHash != key.hashCode()) {
					this.licenseHash = key.hashCode();					
					Value[] value = DecodeKey.decode(key);
					if(value == null){
						this.durationOk = false;
						System.out.println("license is invalid, please check the 'license' in the Config file");						
					}else if(value.length < 6) {
						System.out.println("license is invalid");						
					} else {
						// Decoded layout relied on here: address, type, user, from date, to date,
						// then a list of limits whose meaning depends on the type.
						String address = ((TextValue) value[0]).value;
						type = (int) ((DecimalValue) value[1]).value;
						user = ((TextValue) value[2]).value;
						from = ((TextValue) value[3]).value;
						to = ((TextValue) value[4]).value;
						ListValue listValue = (ListValue) value[5];
						
						switch(type) {
						case 1: case 2:
							String[] addr = address.split(":");
							if (addressSet.contains(addr[0]) && conf.net_udp_listen_port == Integer.valueOf(addr[1])) {
								this.addressOk = true;								
							} else {
								Configure.WORKABLE = false;
								this.addressOk = false;
								alertNotAddress();
							}						
							break;
						// Types 3 to 5 are not tied to a host address; any other type fails the
						// address check.
						case 3: case 4: case 5:							
							this.addressOk = true;
							break;
						default: 
							this.addressOk = false;
						}
						
						boolean okType = false;
						if(addressOk) {
							switch(type) {
							case 1:
							case 4:
							case 5:
								// For core-based types the list holds the allowed core count, then
								// the overage ceiling.
								allowedCoreCount = listValue.getInt(0);
								overCoreCount = listValue.getInt(1);
								
								okType = true;
								break;
							case 2:
							case 3:
								// For object-based types the list holds allowed JavaEE, JavaEE
								// ceiling, allowed MariaDB, then MariaDB ceiling.
								allowedJavaee = listValue.getInt(0);
								overJavaee = listValue.getInt(1);
								allowedMaria = listValue.getInt(2);
								overMaria = listValue.getInt(3);
								
								okType = true;
								break;
							}
														
							if(okType){
								String today = DateUtil.yyyymmdd();								
								// The from and to strings are parsed in the same way as today's
								// date, so the comparison is inclusive at both ends.
								this.durationOk = DateUtil.yyyymmdd(from) <= DateUtil.yyyymmdd(today)
										&& DateUtil.yyyymmdd(today) <= DateUtil.yyyymmdd(to);
								if(this.durationOk) {
									System.out.println("license ok : " + user + "  " + from + " ~ " + to);
									switch(type) {
									case 1:
									case 4:
									case 5:
										System.out.println("Allowed CoreCount : " + allowedCoreCount);
										break;
									case 2: case 3:
										System.out.println("Allowed JavaEE : " + allowedJavaee);
										System.out.println("Allowed MariaAgent : " + allowedMaria);
									}								
									alertLicenseOk();
								}else{
									System.out.println("license duration invalid");
								}
							}else{
								System.out.println("license is invalid");								
							}
						}else{
							System.out.println("license address invalid");
						}	
					}
				} 

				// checkDuration can clear durationOk, which is why the flag is tested again before
				// the count checks.
				if(this.durationOk) {
					checkDuration();			
				}
				
				if(this.durationOk) {					
					switch(type) {
					case 1:
					case 4:
					case 5:
						checkExceedCoreCount();
						break;
					case 2: case 3:
						checkExceedObject();
						break;
					}
					
					if(type == 5) {
						checkNcdObject();
					}
				}
				
				// Every flag must hold; any single failed check disables the server until a later
				// pass clears it.
				Configure.WORKABLE = addressOk && durationOk && coreCountOk && objCountOk && ncdOk; 
				if(Configure.WORKABLE == false) {
					alertNoLicense();
				}			
				
			} catch(Throwable th) {
				Logger.println("TS-055", 300, "LicenseChecker Error", th);
				Logger.printStackTrace(th);
			}
			ThreadUtil.sleep(10000);
		}
	}

	/**
	 * Counts licensed cores by host rather than by agent, so several JavaEE agents on one machine
	 * are charged once. Example: host A reports 8 and 4, host B reports 16; A counts as 4 (the
	 * smaller report), so the total is 20.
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

				if (ot != null && ot.isSubObject() == false && engine.isChildOf(op.objType, "javaee")) {
					Value v = CounterCache.get(new CounterKey(objHash, "core_info", (byte) 1));
					// Only a cached core_info value whose type code is 70 is read, as a list of
					// host name and core count; any other agent triggers an unthrottled
					// cannot-count alert on every pass.
					if (v != null && v.getValueType() == 70) {
						ListValue lv = (ListValue) v;

						String hostName = lv.getString(0);
						int coreCount = lv.getInt(1);
						if (coreMap.containsKey(hostName)) {
							if (coreMap.get(hostName) > coreCount) {
								coreMap.put(hostName, coreCount);
							}
						} else {
							coreMap.put(hostName, coreCount);
						}
					}else {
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
		// Type 1 is held to the overage ceiling, while types 4 and 5 are held to the allowed
		// count.
		int limitCoreCount = type == 1 ? overCoreCount : allowedCoreCount;
		
		if (totalCount <= limitCoreCount) {
			coreCountOk = true;
		} else {
			// Alerts only on the transition from within the limit to over it, so a lasting overage
			// produces one alert, not one every 10 seconds.
			if(coreCountOk) {				
				alertExceedCore(totalCount);
			}
			coreCountOk = false;
		}
	}
	
	/**
	 * With 10-second passes, non-NCD agents must remain for 31 consecutive passes, about five
	 * minutes, before ncdOk drops.
	 */
	int nonNcdCheckedAllowCount = 30;
	
	private void checkNcdObject() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		List<Object> objHashList = AgentManager.getObjHashList();
		int nonNcdObject = 0;
		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash);
			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				
				if (ot != null && ot.isSubObject() == false && engine.isChildOf(op.objType, "javaee")) {					
					// An agent counts as NCD only when its objExtType tag exists and contains
					// "-ncd".
					String objExtType = op.tags.getText("objExtType");
					if(objExtType==null) {
						nonNcdObject++;
					}else{
						if(objExtType.indexOf("-ncd")<0) {
							nonNcdObject++;	
						}
					}					
				}
			}
		}
		
		if(nonNcdObject>0) {
			nonNcdChecked++;
		}else{
			nonNcdChecked = 0;
		}
		
		if(nonNcdChecked>nonNcdCheckedAllowCount) {
			if(ncdOk) {
				alertNonNcdObject();
			}
			ncdOk = false;
		} else {
			ncdOk = true;
		}
	}
	
	/**
	 * Counts live top-level JavaEE and MariaDB agents and compares each count with its limit; type
	 * 2 uses the ceilings and type 3 the allowed values.
	 */
	private void checkExceedObject() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		
		List<Object> objHashList = AgentManager.getObjHashList();
		currentJava = 0;
		currentMaria = 0;

		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash);
			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if (ot != null && ot.isSubObject() == false) {
					if (engine.isChildOf(op.objType, "javaee")) {
						currentJava++;
					} else if(engine.isChildOf(op.objType, "mariad")) {
						currentMaria++;
					}
				}
			}
		}
		
		boolean countOk = true;
		int limiteJavaee = type == 2 ? overJavaee : allowedJavaee;
		if(currentJava > limiteJavaee) {
			alertExceedObject("JavaEE", currentJava, limiteJavaee);
			countOk = false;
		}
		
		int limiteMaria = type == 2 ? overMaria : allowedMaria;
		if(currentMaria > limiteMaria) {
			alertExceedObject("MariaDB", currentMaria, limiteMaria);
			countOk = false;				
		}
		// Sends a license-ok alert only when the counts come back within limits after a failure.
		if(objCountOk == false && countOk == true) {
			alertLicenseOk();				
		}
		objCountOk = countOk;
	}

	long lastCheckDurationTime;

	/**
	 * lastCheckDurationTime starts at 0, so the first call checks at once and later calls at most
	 * every 21600000 ms, that is 6 hours.
	 */
	private void checkDuration() {
		long now = System.currentTimeMillis();
		// re-check at most every 6 hours
		if (now > (lastCheckDurationTime + 21600000L)) {
			lastCheckDurationTime = now;
			long today = DateUtil.yyyymmdd(DateUtil.yyyymmdd());
			// Adding one day makes the license valid through the whole of its final day.
			long endTime = DateUtil.yyyymmdd(to) + 86400000L;
			
			if (today >= endTime) {
				this.durationOk = false;		
				alertLicenseOver();
				System.out.println("*** License has expired. ***");
			} else {
				// While endTime lies between today and twice today, endTime % today equals endTime
				// - today. Example: if the to date is 10 days away, that difference is 11 days,
				// which gives leftDays 10, so no warning; the warnings fire at 0 to 7, 15 and 30
				// days.
				int leftDays = (int) (((endTime % today) / 86400000L) - 1);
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
	 * Time of the last no-license alert; the alert is then suppressed for 30 seconds.
	 */
	long lastNoLicense;
	private void alertNoLicense() {
		long now = System.currentTimeMillis();
		if (now < (lastNoLicense + 30000L)) {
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
	
	private void alertLicenseOk() {		
		AlertPack p = new AlertPack();
		p.level = 0;
		p.title = "TUNA_LICENSE_OK";
		p.message = user + "\nLicense Ok.\n" + from  + " ~ " + to;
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
	 * Shared by alertExceedObject and alertNonNcdObject, so one of them firing also silences the
	 * other for 5 minutes.
	 */
	long lastExceedObjectTime;
	
	private void alertExceedObject(String type, int count, int allowedCount) {
		long now = System.currentTimeMillis();
		if (now < (lastExceedObjectTime + 300000L)) {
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
	
	private void alertNonNcdObject() {
		long now = System.currentTimeMillis();
		if (now < (lastExceedObjectTime + 300000L)) {
			return;
		}

		lastExceedObjectTime = now;
		AlertPack p = new AlertPack();
		p.level = 0;
		p.title = "NON_NCD_OBJ";
		p.message = "Only NCD object allowed";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}
	
	long lastNotAddress;
	
	private void alertNotAddress() {
		long now = System.currentTimeMillis();
		if (now < (lastNotAddress + 30000L)) {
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
	
	@Override
	public MapValue getLicenseInfo() {
		MapValue mv = new MapValue();
		mv.put("state", new BooleanValue(Configure.WORKABLE));
		mv.put("ver","1.2");
		mv.put("user", user);
		mv.put("type", type);
		mv.put("from", from);
		mv.put("to", to);
		switch(type) {
		case 1:
		case 4:
		case 5:
			mv.put("over_core", overCoreCount);
			mv.put("core", allowedCoreCount);			
			mv.put("cu_core", currentCoreCount);			
			break;
		case 2:
		case 3:
			mv.put("java", allowedJavaee);
			mv.put("cu_java", currentJava);
			mv.put("over_java", overJavaee);
			mv.put("maria", allowedMaria);
			mv.put("cu_maria", currentMaria);			
			mv.put("over_maria", overMaria);
			break;
		}
		return mv;
	}

	/**
	 * Runs the check loop on the calling thread instead of starting a daemon thread; run never
	 * returns, so main blocks indefinitely.
	 */
	public static void main(String[] args) {
		try {
			EsnecilReader_1_2 m = new EsnecilReader_1_2();
			m.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
