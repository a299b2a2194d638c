/*
 * A single daemon thread re-reads the "license" configuration value every ten seconds, decodes it
 * when its text changes, and keeps Configure.WORKABLE set to whether the server may work. The
 * decoded type selects the checks: types 1 and 2 must match a local interface address and the
 * configured UDP port, types 1 and 4 limit the summed core counts of live javaee agents, and types
 * 2 and 3 limit the numbers of live javaee and mariad agents. Instance fields carry the decoded
 * limits and the latest results between cycles, and checks raise alerts into AlertCache.
 * getLicenseInfo reports the same state as a MapValue.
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

public class EsnecilReader_1_1 extends Thread implements IEsnecilReader {

	private static EsnecilReader_1_1 instance = null;

	/**
	 * Creates, names and starts the daemon thread on the first call only; synchronized so
	 * concurrent first callers still get one instance.
	 */
	public static final synchronized EsnecilReader_1_1 getInstance() {
		if (instance == null) {
			instance = new EsnecilReader_1_1();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	Configure conf = Configure.getInstance();

	/**
	 * Hash of the last license string processed; init sets 0, so the first cycle decodes any key
	 * whose hashCode is not 0.
	 */
	int licenseHash;

	/**
	 * Host addresses of every local interface, collected once by init and compared against the
	 * address in type 1 and 2 licenses.
	 */
	Set<String> addressSet = new HashSet<String>();

	private EsnecilReader_1_1() {
		init();
		// The callback reads the static instance when it fires, which is after getInstance has
		// assigned it; it interrupts the checker thread on each configuration change.
		ConfObserver.put(EsnecilReader_1_1.class.getName(), new Runnable() {
			public void run() {
				instance.interrupt();
			}
		});
	}

	private void init() {
		// The server stays not workable until a cycle of run finds all four flags true.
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

	String user;
	String from;
	String to;

	/**
	 * Address, core and object flags start true, so before any license is decoded only durationOk
	 * keeps WORKABLE false.
	 */
	boolean addressOk = true;
	boolean durationOk = false;
	boolean coreCountOk = true;
	boolean objCountOk = true;
	int type;

	int allowedCoreCount;
	int overCoreCount;
	int currentCoreCount;

	/**
	 * MAX_VALUE defaults keep the object limits from tripping until a type 2 or 3 license supplies
	 * real values.
	 */
	int allowedJavaee = Integer.MAX_VALUE;
	int currentJava;
	int overJavaee = Integer.MAX_VALUE;

	int allowedMaria = Integer.MAX_VALUE;
	int currentMaria;
	int overMaria = Integer.MAX_VALUE;

	public void run() {
		while (true) {
			try {
				String key = conf.getValue("license");

				// An unchanged key skips decoding, and the periodic checks below reuse the fields
				// set by the last decode.
				if (key != null && licenseHash != key.hashCode()) {
					licenseHash = key.hashCode();

					Value[] value;

					value = DecodeKey.decode(key);

					// A null decode clears durationOk, so WORKABLE goes false; a short array
					// leaves every earlier field as it was.
					if (value == null) {
						durationOk = false;
						System.out.println("license is invalid, please check the 'license' in the Config file");
					} else if (value.length < 6) {
						System.out.println("license is invalid");
					} else {
						// Expected layout: address, type, user, from, to, then a list of limits. A
						// wrong element type throws into the outer catch, and because licenseHash
						// is already updated the same key is not decoded again.
						String address = ((TextValue) value[0]).value;
						type = (int) ((DecimalValue) value[1]).value;
						user = ((TextValue) value[2]).value;
						from = ((TextValue) value[3]).value;
						to = ((TextValue) value[4]).value;
						ListValue listValue = (ListValue) value[5];
						// types 1 and 2 are bound to this server's address and UDP port
						switch (type) {
						case 1:
						case 2:
							String[] addr = address.split(":");
							if (addressSet.contains(addr[0]) && conf.net_udp_listen_port == Integer.valueOf(addr[1])) {
								addressOk = true;
							} else {
								Configure.WORKABLE = false;
								addressOk = false;
								alertNotAddress();
							}
							break;
						case 3:
						case 4:
							addressOk = true;
							break;

						default:
							addressOk = false;
							break;
						}

						boolean okType = false;
						if (addressOk) {
							switch (type) {
							case 1:
							case 4:
								// Types 1 and 4 read (allowed, over) core counts; types 2 and 3
								// read (allowed, over) pairs for JavaEE then MariaDB.
								allowedCoreCount = listValue.getInt(0);
								overCoreCount = listValue.getInt(1);
								okType = true;
								break;
							case 2:
							case 3:
								allowedJavaee = listValue.getInt(0);
								overJavaee = listValue.getInt(1);
								allowedMaria = listValue.getInt(2);
								overMaria = listValue.getInt(3);
								okType = true;
								break;

							default:
								break;
							}

							if (okType) {
								// Both ends are inclusive, so a license is valid on its from day
								// and on its to day.
								String today = DateUtil.yyyymmdd();
								durationOk = (DateUtil.yyyymmdd(from) <= DateUtil.yyyymmdd(today)
										&& DateUtil.yyyymmdd(today) <= DateUtil.yyyymmdd(to));

								if (durationOk) {
									System.out.println("license ok : " + user + "  " + from + " ~ " + to);

									switch (type) {
									case 1:
									case 4:
										System.out.println("Allowed CoreCount : " + allowedCoreCount);
										break;
									case 2:
									case 3:
										System.out.println("Allowed JavaEE : " + allowedJavaee);
										System.out.println("Allowed MariaAgent : " + allowedMaria);
										break;

									default:
										break;
									}

									alertLicenseOk();
								} else
									System.out.println("license duration invalid");
							} else
								System.out.println("license is invalid");
						} else
							System.out.println("license address invalid");
					}
				}

				// Runs every cycle, but checkDuration itself does real work at most every six
				// hours and may clear durationOk, which skips the count checks below.
				if (durationOk) {
					checkDuration();
				}

				if (durationOk) {

					switch (type) {
					case 1:
					case 4:
						checkExceedCoreCount();
						break;
					case 2:
					case 3:
						checkExceedObject();
						break;

					default:
						break;
					}
				}

				// Recomputed every cycle, so a later passing check restores service without a new
				// key.
				Configure.WORKABLE = addressOk && durationOk && coreCountOk && objCountOk;

				if (!Configure.WORKABLE) {
					alertNoLicense();
				}
			} catch (Throwable th) {
				// Any failure is logged and the loop keeps going after the sleep.
				Logger.println("TS-055", 300, "LicenseChecker Error", th);
				Logger.printStackTrace(th);
			}

			ThreadUtil.sleep(10 * 1000);
		}
	}

	/**
	 * Sums one core count per host over live, non-sub javaee agents whose cached core_info is a
	 * ListValue (type code 70) of host name and cores; agents lacking it get a warning alert each
	 * cycle and add nothing to the total.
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
				if (ot != null && !ot.isSubObject() && engine.isChildOf(op.objType, "javaee")) {

					Value v = CounterCache.get(new CounterKey(objHash, "core_info", (byte) 1));
					if (v != null && v.getValueType() == 70) {
						ListValue lv = (ListValue) v;
						String hostName = lv.getString(0);
						int coreCount = lv.getInt(1);

						// keep the smallest reported core count per host
						if (coreMap.containsKey(hostName)) {
							// E.g. host h1 reporting 8 and 4 counts as 4; with h2 reporting 16 the
							// total is 20.
							if (coreMap.get(hostName) > coreCount) {
								coreMap.put(hostName, coreCount);
							}
						} else {
							coreMap.put(hostName, coreCount);
						}
					} else {
						alertCannotCheckCore(op.objName);
					}
				}
			}
		}

		Iterator<String> itr = coreMap.keySet().iterator();
		int totalCount = 0;
		while (itr.hasNext()) {
			totalCount += coreMap.get(itr.next());
		}

		this.currentCoreCount = totalCount;

		// Type 1 limits at the over count, type 4 at the allowed count; the exceed alert fires
		// only on the transition from ok to exceeded.
		int limitCoreCount = type == 1 ? overCoreCount : allowedCoreCount;
		if (totalCount <= limitCoreCount) {
			coreCountOk = true;
		} else {
			if (coreCountOk) {
				alertExceedCore(totalCount);
			}
			coreCountOk = false;
		}
	}

	/**
	 * Counts live, non-sub agents that are children of javaee or mariad; type 2 checks against the
	 * over limits and type 3 against the allowed limits.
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
				if (ot != null && !ot.isSubObject()) {
					if (engine.isChildOf(op.objType, "javaee")) {
						currentJava++;
					} else if (engine.isChildOf(op.objType, "mariad")) {
						currentMaria++;
					}
				}
			}
		}
		boolean countOk = true;

		int limiteJavaee = type == 2 ? overJavaee : allowedJavaee;
		if (currentJava > limiteJavaee) {
			alertExceedObject("JavaEE", currentJava, limiteJavaee);
			countOk = false;
		}

		int limiteMaria = type == 2 ? overMaria : allowedMaria;
		if (currentMaria > limiteMaria) {
			alertExceedObject("MariaDB", currentMaria, limiteMaria);
			countOk = false;
		}

		// A LICENSE_OK alert marks recovery from an earlier exceeded state.
		if (!objCountOk && countOk) {
			alertLicenseOk();
		}
		objCountOk = countOk;
	}

	long lastCheckDurationTime;

	/**
	 * lastCheckDurationTime starts at 0, so the first call always runs.
	 */
	private void checkDuration() {
		long now = System.currentTimeMillis();
		// checked at most every 6 hours
		if (now <= lastCheckDurationTime + 6 * 60 * 60 * 1000L)
			return;

		lastCheckDurationTime = now;
		long today = DateUtil.yyyymmdd(DateUtil.yyyymmdd());
		// endTime is the start of the day after "to", so the license lasts through its whole last
		// day.
		long endTime = DateUtil.yyyymmdd(to) + 24 * 60 * 60 * 1000L;
		if (today >= endTime) {
			durationOk = false;
			alertLicenseOver();
			System.out.println("*** License has expired. ***");
		} else {
			// While endTime is under twice today, the remainder equals endTime minus today; e.g.
			// "to" three days ahead gives four days, minus one is 3. Warnings go out for 0 to 7,
			// 15 and 30 days left, once per six-hour check.
			int leftDays = (int) ((endTime % today) / (24 * 60 * 60 * 1000L) - 1);
			if (leftDays >= 0 && leftDays <= 7) {
				alertLicenseWarning(leftDays);
			} else if (leftDays == 15) {
				alertLicenseWarning(leftDays);
			} else if (leftDays == 30) {
				alertLicenseWarning(leftDays);
			}
		}
	}

	long lastNoLicense;

	private void alertLicenseOver() {
		AlertPack p = new AlertPack();
		p.level = 0;
		p.title = "LICENSE_EXPIRATION";
		p.message = "License has expired.\n" + "Please reissue license.";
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
	 * Throttled to one alert per 30 seconds, since run calls this every ten-second cycle while not
	 * workable.
	 */
	private void alertNoLicense() {
		long now = System.currentTimeMillis();
		if (now < lastNoLicense + 30 * 1000)
			return;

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
		p.message = user + "\n" + "License Ok.\n" + from + " ~ " + to;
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

	long lastExceedObjectTime;

	/**
	 * The parameter type hides the field. The five-minute throttle is shared by both object kinds,
	 * so when JavaEE and MariaDB both exceed in one cycle only the first alert is sent.
	 */
	private void alertExceedObject(String type, int count, int allowedCount) {
		long now = System.currentTimeMillis();
		if (now < lastExceedObjectTime + 5 * 60 * 1000L) {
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

	long lastNotAddress;

	/**
	 * Throttled to one alert per 30 seconds while the address check keeps failing.
	 */
	private void alertNotAddress() {
		long now = System.currentTimeMillis();
		if (now < lastNotAddress + 30 * 1000)
			return;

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
	 * Includes only the limit and current-count keys that belong to the current type; current
	 * counts are those of the last check.
	 */
	public MapValue getLicenseInfo() {
		MapValue mv = new MapValue();
		mv.put("state", new BooleanValue(Configure.WORKABLE));
		mv.put("ver", "1.1");
		mv.put("user", user);
		mv.put("type", type);
		mv.put("from", from);
		mv.put("to", to);
		switch (type) {
		case 1:
		case 4:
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

		default:
			break;
		}
		return mv;
	}

	/**
	 * Prints each local interface address, the same values init collects for the address check.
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
