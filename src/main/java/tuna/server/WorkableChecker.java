/*
 * A daemon thread that, every five seconds, reads the "license" configuration value and decodes it
 * only when its hash changes. It checks the decoded date range and the counts of live agents per
 * category against the decoded limits. The result is written to the static Configure.WORKABLE
 * flag. Alerts for license ok, expiry, approaching expiry, exceeded counts and not-workable state
 * are put into AlertCache, some of them rate-limited. A ConfObserver callback interrupts the
 * thread whenever configuration changes.
 */
package tuna.server;

import java.util.List;

import scouter.lang.AlertLevel;
import scouter.lang.ObjectType;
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
import scouter.util.DateUtil;
import scouter.util.ThreadUtil;

public class WorkableChecker extends Thread {
	
	private static WorkableChecker instance = null;

	/**
	 * Lazy singleton: the first call builds, marks daemon, names and starts the thread; later
	 * calls return the same instance.
	 */
	public final static synchronized WorkableChecker getInstance() {
		if (instance == null) {
			instance = new WorkableChecker();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	Configure conf = Configure.getInstance();

	/**
	 * init clears WORKABLE, so the server is not workable until the loop has validated a key.
	 */
	private WorkableChecker() {
		init();
		// 설정 정보가 변경되는 경우 실시간으로 분석 데몬이 즉시 동작하도록 한다.
		ConfObserver.put(WorkableChecker.class.getName(), new Runnable() {
			public void run() {
				// Refers to the static instance, which getInstance assigns only after this
				// constructor returns; the callback is therefore usable only once startup has
				// finished.
				instance.interrupt();
			}
		});
	}

	private void init() {
		Configure.WORKABLE = false;
		licenseHash = 0; 
		from = null; 
		to = null;
		javaeeCount = Integer.MAX_VALUE;
	}

	/**
	 * licenseHash holds the hash of the last decoded key, so decoding happens only when the
	 * configured value changes.
	 */
	int licenseHash;
	String user;
	String from;
	String to;
	/**
	 * Limits default to Integer.MAX_VALUE, so a category the key does not set is unlimited.
	 */
	int javaeeCount = Integer.MAX_VALUE;
	int hostCount = Integer.MAX_VALUE;
	int mariaCount = Integer.MAX_VALUE;
	int otherCount = Integer.MAX_VALUE;
	boolean licenseOk;
	/**
	 * objCountOk starts true so the first pass is not blocked before any count check has run.
	 */
	boolean objCountOk = true;

	/**
	 * Throttle timestamps start at 0, so the first check or alert of each kind runs immediately.
	 */
	long lastCheckDurationTime;
	long lastExceedObjectTime;
	long lastNoLicense;
	// 5초마다 Configure의 workable 설정을 갱신하는 작업을 수행한다.
	public void run() {
		while (true) {
			try {
				String key = conf.getValue("license");
				// A null key skips decoding and keeps the previous license state.
				if (key != null && licenseHash != key.hashCode()) {
					licenseHash = key.hashCode();
					Value[] value = DecodeKey.decode(key);
					// On a null decode, user, from and to keep whatever values they held before.
					if (value == null) {
						licenseOk = false;
						System.out.println("license is invalid, please check the 'license' in the Config file");
					} else {
						user = ((TextValue) value[0]).value;
						from = ((TextValue) value[1]).value;
						to = ((TextValue) value[2]).value;
						// value[3] is either a single decimal, which limits only JavaEE, or a list
						// of four ints in the order JavaEE, host, Maria, other.
						if (value[3].getValueType() == ValueEnum.DECIMAL) {
							javaeeCount = ((DecimalValue) value[3]).intValue();
						} else if (value[3].getValueType() == ValueEnum.LIST) {
							ListValue lv = (ListValue) value[3];
							javaeeCount = lv.getInt(0);
							hostCount = lv.getInt(1);
							mariaCount = lv.getInt(2);
							otherCount = lv.getInt(3);
						}
						// 유효성 체크
						String today = DateUtil.yyyymmdd();
						// Valid when today lies within from..to, inclusive at both ends.
						licenseOk = DateUtil.yyyymmdd(from) <= DateUtil.yyyymmdd(today) && DateUtil.yyyymmdd(today) <= DateUtil.yyyymmdd(to) ? true : false;
						if(licenseOk) {
							System.out.println("license ok : " + user + "  " + from + " ~ " + to);
							System.out.println("Allowed JavaEE : " + javaeeCount );
							System.out.println("Allowed Host : " + hostCount );
							System.out.println("Allowed MariaPlugin : " + mariaCount );
							alertLicenseOk();
						} else {
							System.out.println("license is invalid");
						}
					}
				}
				// When the license is not ok, both checks are skipped and objCountOk keeps its
				// last value.
				if (licenseOk)
					checkDuration();
				if (licenseOk)
					checkExceedObject();
				Configure.WORKABLE = licenseOk && objCountOk ? true : false;
				if (!Configure.WORKABLE) {
					alertNoLicense();
				}
			} catch (Throwable th) {
				// Any failure is logged and the loop continues; WORKABLE keeps the value it had
				// before the failure.
				Logger.println("TS-055", 300, "LicenseChecker Error", th);
			}
			ThreadUtil.sleep(5000);
		}
	}

	

	/**
	 * Counts only alive agents whose type is known and not a sub-object. Each agent is counted
	 * once, in the first matching category in the order JavaEE, host, Maria, other.
	 */
	private void checkExceedObject() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		List<Object> objHashList = AgentManager.getObjHashList();
		int javaeeCnt = 0;
		int hostCnt = 0;
		int mariaCnt = 0;
		int otherCnt = 0;
		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash);

			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if(ot == null || ot.isSubObject()){
					continue;
				}
				
				if(engine.isChildOf(op.objType, "javaee")){
					javaeeCnt++;
				}else if(engine.isChildOf(op.objType, "host")){
					hostCnt++;
				}else if(engine.isChildOf(op.objType, "maria")){
					mariaCnt++;
				}else{
					otherCnt++;
				}
			}
		}

		boolean countOk = true;
		if (javaeeCnt > javaeeCount) {
			alertExceedObject("JavaEE", javaeeCnt, javaeeCount);
			countOk = false;
		}
		if (hostCnt > hostCount) {
			alertExceedObject("Host", hostCnt, hostCount);
			countOk = false;
		}
		if (mariaCnt > mariaCount) {
			alertExceedObject("MariaPlugin", mariaCnt, mariaCount);
			countOk = false;
		}
		if (otherCnt > otherCount) {
			alertExceedObject("Other", otherCnt, otherCount);
		}
		// A license-ok alert is sent once, when counts go from exceeding back to within limits.
		if (objCountOk == false && countOk == true) {
			alertLicenseOk();
		}

		objCountOk = countOk;
	}

	/**
	 * Runs at most once every six hours; a zero lastCheckDurationTime makes the first call run.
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
				// The key hash is unchanged, so the key is not decoded again and licenseOk stays
				// false until the configured key changes.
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

	private void alertExceedObject(String type, int count, int allowedCount) {
		long now = System.currentTimeMillis();
		// One five-minute window is shared by all categories, so if two exceed in the same pass
		// only the first is alerted.
		if(now < lastExceedObjectTime + (1000 * 60 * 5)){
			return;
		}
		lastExceedObjectTime = now;
		
		AlertPack p = new AlertPack();
		p.level = AlertLevel.INFO;
		p.title = "EXCEED_OBJ_COUNT";
		p.message = "Current " + type + " count : " + count + "\nAllowed count : " + allowedCount;
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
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
		// Throttled to once per 30 seconds; with the five-second loop this alerts about every
		// sixth not-workable pass.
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
}
