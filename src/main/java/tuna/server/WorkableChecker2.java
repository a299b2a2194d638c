/*
 * A daemon thread that validates the "license" configuration value every ten seconds, like
 * WorkableChecker, but limits the total CPU cores of the monitored hosts instead of agent counts.
 * A key is decoded only when its hash changes, its date range is checked, and the total is
 * compared with the decoded core limit. The outcome goes to Configure.WORKABLE. A ConfObserver
 * callback interrupts the thread when configuration changes, and alerts are put into AlertCache.
 */
package tuna.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import scouter.lang.AlertLevel;
import scouter.lang.CounterKey;
import scouter.lang.ObjectType;
import scouter.lang.TimeTypeEnum;
import scouter.lang.counters.CounterEngine;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.ListValue;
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

public class WorkableChecker2 extends Thread {
	private static WorkableChecker2 instance = null;
	/**
	 * Lazy singleton: the first call creates, marks daemon, names and starts the thread; later
	 * calls return the same instance.
	 */
	public final static synchronized WorkableChecker2 getInstance() {
		if (instance == null) {
			instance = new WorkableChecker2();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	Configure conf = Configure.getInstance();
	private WorkableChecker2() {
		init();
		// Uses the static instance, which is assigned only after the constructor returns, so the
		// callback is usable once getInstance has finished.
		ConfObserver.put(WorkableChecker2.class.getName(), new Runnable() {
			public void run() {
				instance.interrupt();
			}
		});
	}

	/**
	 * allowedCoreCount is not reset here and starts at 0.
	 */
	private void init() {
		Configure.WORKABLE = false;
		licenseHash = 0; 
		from = null; 
		to = null;
	}
	/**
	 * licenseHash holds the hash of the last decoded key; user, from and to keep their old values
	 * when a later key fails to decode.
	 */
	int licenseHash;
	String user;
	String from;
	String to;
	int allowedCoreCount;
	boolean licenseOk;
	/**
	 * coreCountOk starts true so the first pass is not blocked before any core count has been
	 * taken.
	 */
	boolean coreCountOk = true;
	long lastCheckDurationTime;
	long lastNoLicense;

	public void run() {
		while (true) {
			try {
				String key = conf.getValue("license");
				if (key != null && licenseHash != key.hashCode()) {
					licenseHash = key.hashCode();
					Value[] value = DecodeKey.decode(key);
					if (value == null) {
						licenseOk = false;
						System.out.println("license is invalid, please check the 'license' in the Config file");
					} else {
						user = ((TextValue) value[0]).value;
						from = ((TextValue) value[1]).value;
						to = ((TextValue) value[2]).value;
						// Only a decimal value[3] sets the limit. Otherwise allowedCoreCount stays
						// 0 on a fresh start, so any counted core makes coreCountOk false.
						if (value[3].getValueType() == ValueEnum.DECIMAL) {
							allowedCoreCount = ((DecimalValue) value[3]).intValue();
						}
						// 유효성 체크
						String today = DateUtil.yyyymmdd();
						// Valid when today lies within from..to, inclusive at both ends.
						licenseOk = DateUtil.yyyymmdd(from) <= DateUtil.yyyymmdd(today) && DateUtil.yyyymmdd(today) <= DateUtil.yyyymmdd(to) ? true : false;
						if(licenseOk) {
							System.out.println("license ok : " + user + "  " + from + " ~ " + to);
							System.out.println("Allowed CoreCount : " + allowedCoreCount );
							alertLicenseOk();
						} else {
							System.out.println("license is invalid");
						}
					}
				}
				// When the license is not ok, both checks are skipped and coreCountOk keeps its
				// last value.
				if (licenseOk)
					checkDuration();
				if (licenseOk)
					checkExceedCoreCount();
				Configure.WORKABLE = licenseOk && coreCountOk;
				if (!Configure.WORKABLE) {
					alertNoLicense();
				}
			} catch (Throwable th) {
				// Any failure is logged and the loop continues; WORKABLE keeps its previous value.
				Logger.println("TS-055", 300, "LicenseChecker Error", th);
			}
			// With the 30-second throttle in alertNoLicense, a not-workable state alerts about
			// every third pass.
			ThreadUtil.sleep(10000);
		}
	}

	
	/**
	 * 1. 모든 javaee, host 객체의 호스트명과 가지고 있는 코어수 수집 
	 * 2. 동일 호스트는 코어수가 작은것을 사용
	 * 3. 전체 코어가 라이센스의 코어보다 큰 경우 Alert를 보내고 WORKABLE을 해제한다.	
	 */	
	private void checkExceedCoreCount() {
		// Example: host A reported as 8 cores by a JavaEE agent and 4 by a host agent counts 4;
		// host B at 16 cores brings the total to 20.
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		Map<String, Integer> coreMap = new HashMap<String, Integer>();

		//1. 모든 javaee, host 객체의 호스트명과 가지고 있는 코어수 수집		
		List<Object> objHashList = AgentManager.getObjHashList();
		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash);

			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if(ot == null || ot.isSubObject()){
					continue;
				}

				if(engine.isChildOf(op.objType, "javaee") || engine.isChildOf(op.objType, "host")){
					// The realtime "core_info" counter is read as a list of host name then core
					// count.
					Value v = CounterCache.get(new CounterKey(objHash, "core_info", TimeTypeEnum.REALTIME));
					if(v != null && v.getValueType() == ValueEnum.LIST){
						ListValue lv = (ListValue)v;
						String hostName = lv.getString(0);
						int coreCount = lv.getInt(1);
						// 2. 동일 호스트는 코어수가 작은것을 사용
						if(coreMap.containsKey(hostName)){
							if(coreMap.get(hostName) > coreCount){
								coreMap.put(hostName, coreCount);
							}
						}else{
							coreMap.put(hostName, coreCount);
						}
					}else{
						// Sent on every pass with no throttle, and that agent adds nothing to the
						// total.
						alertCannotCheckCore(op.objName);
					}
				}
			}
		}

		// 호스트별 코어수 합산
		Iterator<String> itr =coreMap.keySet().iterator();
		// An empty map gives a total of 0, which always passes.
		int totalCount = 0;
		while(itr.hasNext()){
			totalCount += coreMap.get(itr.next());
		}

		//3. 전체 코어가 라이센스의 코어보다 큰 경우 Alert를 보내고 WORKABLE을 해제한다.	
		if(totalCount <= allowedCoreCount){
			coreCountOk = true;
		}else{
			// The exceeded-cores alert fires only on the transition into exceeding, not on every
			// pass.
			if(coreCountOk){
				alertExceedCore(totalCount);
			}
			coreCountOk = false;
		}
	}

	/**
	 * Runs at most every six hours; a zero lastCheckDurationTime makes the first call run.
	 */
	private void checkDuration() {
		long now = System.currentTimeMillis();
		if(now > lastCheckDurationTime + (DateUtil.MILLIS_PER_HOUR * 6)) {
			lastCheckDurationTime = now;
			long today = DateUtil.yyyymmdd(DateUtil.yyyymmdd());
			// endTime is the start of the day after `to`, so the license stays valid through its
			// last day.
			long endTime = DateUtil.yyyymmdd(to) + DateUtil.MILLIS_PER_DAY;
			if (today >= endTime){
				// The key hash is unchanged, so licenseOk stays false until the configured key
				// changes.
				licenseOk = false;
				alertLicenseOver();
				System.out.println("*** License has expired. ***");				
			} else {
				int leftDays = (int) (endTime % today / (DateUtil.MILLIS_PER_DAY) - 1);
				// Warnings are raised for 0 to 7 days left, and at exactly 15 and 30 days.
				if(leftDays >= 0 && leftDays <= 7){
					alertLicenseWarning(leftDays);
				}else if(leftDays == 15){
					alertLicenseWarning(leftDays);
				}else if(leftDays == 30){
					alertLicenseWarning(leftDays);
				}
			}
		}
	}

	private void alertLicenseOver() {
		AlertPack p = new AlertPack();
		p.level = AlertLevel.INFO;
		p.title = "LICENSE_EXPIRATION";
		p.message = "License has expired.\nPlease reissue license.";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}
		
	private void alertLicenseWarning(int leftday){
		AlertPack p = new AlertPack();
		p.level = AlertLevel.WARN;
		p.title = "LICENSE_WARNING";
		p.message = "Valid license remains " + leftday + " day(s).";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}

	private void alertNoLicense() {
		long now = System.currentTimeMillis();
		// Throttled to at most one alert every 30 seconds.
		if (now < lastNoLicense + (1000 * 30))
			return;
		lastNoLicense = now;
		AlertPack p = new AlertPack();
		p.level = AlertLevel.INFO;
		p.title = "NO_TUNA_LICENSE";
		p.message = "No TunA License!! Please check";
		p.time = now;
		p.objType = "tuna";
		AlertCache.put(p);
	}

	private void alertLicenseOk() {
		AlertPack p = new AlertPack();
		p.level = AlertLevel.INFO;
		p.title = "TUNA_LICENSE_OK";
		p.message = user + "\nLicense Ok." + "\n" + from + " ~ " + to;
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}

	private void alertExceedCore(int coreCount) {
		AlertPack p = new AlertPack();
		p.level = AlertLevel.INFO;
		p.title = "EXCEED_CORE_COUNT";
		// Uses the limit in effect when called, so the message shows the value last decoded from
		// the key.
		p.message = "Current total count : " + coreCount + "\nAllowed count : " + allowedCoreCount;
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}
	
	private void alertCannotCheckCore(String objName){
		AlertPack p = new AlertPack();
		p.level = AlertLevel.WARN;
		p.title = "CANNOT_CHECK_CORE_COUNT";
		p.message = objName + "'s core cannot be counted.";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}

}
