/*
 * Runs a daemon thread that every ten seconds reads the "license" configuration value, decodes it
 * whenever its hash changes, and checks the bound server address, the validity dates and the agent
 * limits it carries. Each check owns a boolean flag, and at the end of every pass all flags are
 * ANDed into Configure.WORKABLE, raising a throttled NO_TUNA_LICENSE alert when any flag is false.
 * Limits are compared against live agents from AgentManager, either as summed per-host core counts
 * or as JavaEE and MariaDB agent counts, depending on the license type. Status and problems go to
 * AlertCache as AlertPack entries, and getLicenseInfo exposes the parsed values together with the
 * latest counts.
 */
package tuna.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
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

public class EsnecilReader_1_3 extends Thread implements IEsnecilReader {
	
	/**
	 * Single checker, created lazily by getInstance; the configuration callback registered in the
	 * constructor interrupts the thread through this field.
	 */
	private static EsnecilReader_1_3 instance = null;

	/**
	 * Synchronized so that concurrent first calls create and start only one thread; as a daemon
	 * thread it does not keep the JVM running on its own.
	 */
	public static final synchronized EsnecilReader_1_3 getInstance() {
		if (instance == null) {
			instance = new EsnecilReader_1_3();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	Configure conf = Configure.getInstance();
	ConfigureT2 confT2 = ConfigureT2.getInstance();

	/**
	 * Hash of the last license string handled, so run() decodes and re-parses the key only when
	 * the configured string's hash differs from it.
	 */
	int licenseHash;
	
	/**
	 * Textual IP of every address on every local network interface, collected once in init;
	 * license types 1 and 2 require the licensed IP to be in this set.
	 */
	Set<String> addressSet = new HashSet<String>();
	
	String user;
	String from;
	String to;
	/**
	 * The agent limits stay at Integer.MAX_VALUE until a type 2, 3 or 6 license sets them.
	 */
	int allowedJavaee = Integer.MAX_VALUE;
	int overJavaee = Integer.MAX_VALUE;
	int allowedMaria = Integer.MAX_VALUE;
	int overMaria = Integer.MAX_VALUE;
	/**
	 * Core limits, read only for license types 1, 4 and 5.
	 */
	int allowedCoreCount;
	int overCoreCount;

	/**
	 * After init, registers a callback under this class's name that interrupts the checker thread
	 * when the configuration changes.
	 */
	private EsnecilReader_1_3() {
		init();
		ConfObserver.put(EsnecilReader_1_3.class.getName(), new Runnable() {
			public void run() {
				EsnecilReader_1_3.instance.interrupt();
			}
		});
	}

	private void init() {
		// Starts unusable, so nothing counts as licensed before run() has finished a successful
		// pass.
		Configure.WORKABLE = false;
		licenseHash = 0;
		
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while(nets.hasMoreElements()) {
				NetworkInterface net = nets.nextElement();
				Enumeration<InetAddress> inet = net.getInetAddresses();
				while(inet.hasMoreElements()) {
					InetAddress addr = inet.nextElement();
					addressSet.add(addr.getHostAddress());
				}
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * durationOk alone starts false, so WORKABLE stays false until a key decodes and passes its
	 * date check; the other flags start true and are cleared only by their own checks.
	 */
	boolean addressOk = true;
	boolean durationOk = false;
	boolean coreCountOk = true;
	boolean objCountOk = true;
	boolean ncdOk = true;
	boolean cloudOk = true;
	
	/**
	 * License type code from value[1]; 1, 4 and 5 limit cores, 2, 3 and 6 limit agent instances, 5
	 * adds the NCD check and 6 adds the cloud check.
	 */
	int type;
	int currentCoreCount;
	int currentJava;
	int currentMaria;
	/**
	 * Number of consecutive passes in which checkNcdObject found at least one non-NCD agent.
	 */
	int nonNcdChecked;
	
	public void run() {
		while (true) {
			try {
				String key = conf.getValue("license");
				// A null key skips decoding entirely, so the flags from the previous pass stay as
				// they were.
				if (key != null && licenseHash != key.hashCode()) {
					licenseHash = key.hashCode();
					Value[] value = DecodeKey.decode(key);
					// A failed decode only clears durationOk, which is enough to make WORKABLE
					// false at the end of the pass.
					if (value == null) {
						durationOk = false;
						System.out.println("license is invalid, please check the 'license' in the Config file");
					} else {
						if (confT2._license_trace) {
							System.out.println("**** [license info] license value length:" + value.length);
						}
						
						// With fewer than six values only a message is printed; the flags keep
						// their earlier values.
						if (value.length < 6) {
							System.out.println("license is invalid");
						} else {
							// Expected layout: [0] "ip:port" text, [1] type number, [2] user, [3]
							// from date, [4] to date, [5] list of numeric limits.
							String address = ((TextValue) value[0]).value;
							type = (int) ((DecimalValue) value[1]).value;
							user = ((TextValue) value[2]).value;
							from = ((TextValue) value[3]).value;
							to = ((TextValue) value[4]).value;
							ListValue listValue = (ListValue) value[5];
							if (confT2._license_trace) {
								System.out.println("**** [license info] address:" + address);
								String licenseType = "";
								switch(type) {
								case 1:
									licenseType = "LICENSE_CORE_COUNT";
									break;
								case 2:
									licenseType = "LICENSE_INSTANCE_COUNT";
									break;
								case 3:
									licenseType = "TEMP_INSTANCE_COUNT";
									break;
								case 4:
									licenseType = "TEMP_CORE_COUNT";
									break;
								case 5:
									licenseType = "NCD_CORE_COUNT";
									break;
								case 6:
									licenseType = "CLOUD_INSTANCE_COUNT";
									break;
								}
								System.out.println("**** [license info] type:" + licenseType);
								System.out.println("**** [license info] user:" + user);
								System.out.println("**** [license info] from:" + from);
								System.out.println("**** [license info] to:" + to);
							}
							
							switch(type) {
							case 1:
							case 2: {
								String[] addr = address.split(":");
								if(addressSet.contains(addr[0]) && conf.net_udp_listen_port == Integer.valueOf(addr[1])) {
									addressOk = true;
									if(confT2._license_trace) System.out.println("Check tuna server address and port -> OK");
								} else {
									Configure.WORKABLE = false;
									addressOk = false;
									if (confT2._license_trace) {
										System.out.println("Check tuna server address and port -> Fail");
									}
									alertNotAddress();
								}
								break;
							}
							case 4:
							case 3:
							case 5:
							case 6:{
								if(confT2._license_trace)System.out.println("Skip to check tuna server address and port.");
								addressOk = true;
								break;
							}
							default:
								addressOk = false;
								break;
							}
							
							boolean okType = false;
							if(addressOk) {
								// Core types read the list as [allowed, over]; instance types read
								// it as [allowed java, over java, allowed maria, over maria].
								switch(type) {
								case 1:
								case 4: 
								case 5: {
									allowedCoreCount = listValue.getInt(0);
									overCoreCount = listValue.getInt(1);
									
									okType = true;
									if (confT2._license_trace) {
										System.out.println("**** [license info] allowed core count:" + allowedCoreCount);
										System.out.println("**** [license info] over core count:" + overCoreCount);
									}
									break;
								}
								case 2:
								case 6: 
								case 3: {
									allowedJavaee = listValue.getInt(0);
									overJavaee = listValue.getInt(1);
									allowedMaria = listValue.getInt(2);
									overMaria = listValue.getInt(3);

									okType = true;
									if (confT2._license_trace) {
										System.out.println("**** [license info] allowed java agent count:" + allowedJavaee);
										System.out.println("**** [license info] over java agent count:" + overJavaee);
										System.out.println("**** [license info] allowed maria agent count:" + allowedMaria);
										System.out.println("**** [license info] over maria agent count:" + overMaria);
									}
									break;
								}
								}
								
								if(okType) {
									// from, today and to are all converted with DateUtil.yyyymmdd
									// before comparing, so both ends of the period are inclusive.
									String today = DateUtil.yyyymmdd();
									durationOk = DateUtil.yyyymmdd(from) <= DateUtil.yyyymmdd(today)
											&& DateUtil.yyyymmdd(today) <= DateUtil.yyyymmdd(to);
									
									if(durationOk) {
										if(confT2._license_trace) System.out.println("Check tuna license duration. -> OK");
										switch (type) {
										case 1:
										case 4: 
										case 5: {
											System.out.println("Allowed CoreCount : " + allowedCoreCount);
											break;
										}
										case 2:
										case 6:
										case 3: {
											System.out.println("Allowed JavaEE : " + allowedJavaee);
											System.out.println("Allowed MariaAgent : " + allowedMaria);
											break;
										}
										}
										alertLicenseOk();
									} else {
										System.out.println("license duration invalid");
									}
								} else {
									System.out.println("license is invalid, current license is not supported license type.");
								}
							} else {
								System.out.println("license address invalid");
							}
						}
					}
				}

				// Runs on every pass but acts at most once every six hours, and it can clear
				// durationOk, which is why the flag is tested again below.
				if (durationOk) {
					checkDuration();
				}
				
				if(durationOk) {
					switch(type) {
					case 1:
					case 4: 
					case 5: {
						checkExceedCoreCount();
						break;
					}
					case 2:
					case 6:
					case 3: {
						checkExceedObject();
						break;
					}
					}
					
					// Type 5 also demands that Java agents be NCD agents, and type 6 also requires
					// the cloud check to succeed.
					if(type == 5)
						checkNcdObject();
					
					if(type == 6)
						checkCloud();
				}
				
				Configure.WORKABLE = addressOk && durationOk && coreCountOk && objCountOk && ncdOk && cloudOk;
				if (!Configure.WORKABLE)
					alertNoLicense();
			} catch (Throwable th) {
				Logger.println("TS-055", 300, "LicenseChecker Error", th);
				Logger.printStackTrace(th);
			}
			ThreadUtil.sleep(10000);
		}
	}
	
	/**
	 * Opens the configured check URL with the configured connect and read timeouts and reads the
	 * whole response, only tracing each line; cloudOk is set false when opening, reading or
	 * closing throws.
	 */
	private void checkCloud() {
		ConfigureT2 conf = ConfigureT2.getInstance();
		URL EC2Url = null;
		URLConnection URLConn = null;
		BufferedReader reader = null;
		try {
			EC2Url = new URL(conf._aws_check_url);
			URLConn = EC2Url.openConnection();
			URLConn.setConnectTimeout(conf._aws_check_conn_timeout);
			URLConn.setReadTimeout(conf._aws_check_read_timeout);
			reader = new BufferedReader(new InputStreamReader(URLConn.getInputStream()));
			String inputLine;

			while ((inputLine = reader.readLine()) != null) {
				String EC2Id = inputLine;
				if(conf._license_trace) System.out.println("aws id : " + EC2Id); 
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("CheckCloud fail:" + e.getMessage());
			cloudOk = false;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					cloudOk = false;
				}
		}
	}

	/**
	 * For each alive top-level javaee agent, reads its core_info counter as [hostName, cores] and
	 * keeps the smallest count per host, so several agents on one host count once. Example: agents
	 * on h1 report 8 and 4 and an agent on h2 reports 16, giving 4 + 16 = 20; a limit of 16 then
	 * fails. Type 1 compares against the over count, types 4 and 5 against the allowed count.
	 */
	private void checkExceedCoreCount() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		Map<String, Integer> coreMap = new HashMap<String, Integer>();
		List<Object> objHashList = AgentManager.getObjHashList();

		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash.intValue());

			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if (ot != null && !ot.isSubObject() && engine.isChildOf(op.objType, "javaee")) {
					Value v = CounterCache.get(new CounterKey(objHash, "core_info", (byte) 1));
					// 70 is the list value type
					if (v != null && v.getValueType() == 70) {
						ListValue lv = (ListValue) v;
						String hostName = lv.getString(0);
						int coreCount = lv.getInt(1);

						if (coreMap.containsKey(hostName)) {
							if (coreMap.get(hostName).intValue() > coreCount) {
								coreMap.put(hostName, coreCount);
							}
						} else {
							coreMap.put(hostName, coreCount);
						}
					} else {
						// An agent without a usable counter adds nothing to the total and raises
						// an unthrottled warning on every pass.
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
		currentCoreCount = totalCount;
		int limitCoreCount = type == 1 ? overCoreCount : allowedCoreCount;
		if (totalCount <= limitCoreCount) {
			coreCountOk = true;
		} else {
			// The alert is raised only on the change from within the limit to over it, not on
			// every pass while the limit is exceeded.
			if (coreCountOk) {
				alertExceedCore(totalCount);
			}
			coreCountOk = false;
		}
	}

	/**
	 * With the ten-second pause between passes, ncdOk turns false on the 31st consecutive pass
	 * that finds a non-NCD agent, roughly five minutes in.
	 */
	int nonNcdCheckedAllowCount = 30;
	/**
	 * Timestamps of the last duration check and of the last throttled alerts, in epoch
	 * milliseconds.
	 */
	long lastCheckDurationTime;
	long lastNoLicense;
	long lastExceedObjectTime;
	long lastNotAddress;

	/**
	 * A Java agent counts as non-NCD when its objExtType tag is missing or does not contain
	 * "-ncd"; other agent kinds are ignored.
	 */
	private void checkNcdObject() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		List<Object> objHashList = AgentManager.getObjHashList();

		int nonNcdObject = 0;
		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash.intValue());

			if (op.alive) {
				ObjectType ot = engine.getObjectType(op.objType);
				if (ot != null && !ot.isSubObject()) {
					if (engine.isChildOf(op.objType, "javaee")) {
						// java agent
						String objExtType = op.tags.getText("objExtType");
						if(objExtType == null)
							nonNcdObject++;
						else {
							if (objExtType.indexOf("-ncd")  < 0) {
								nonNcdObject++;
							}
						}
					}						
				}
			}
		}
		// A single pass without non-NCD agents resets the streak to zero.
		if(nonNcdObject > 0)
			nonNcdChecked++;
		else
			nonNcdChecked = 0;
		
		if(nonNcdChecked > nonNcdCheckedAllowCount) {
			if (ncdOk) {
				alertNonNcdObject();
			}
			ncdOk = false;
		} else {
			ncdOk = true; 
		}
	}
	
	/**
	 * Counts alive top-level JavaEE and MariaDB agents. Type 2 compares them with the over limits,
	 * types 3 and 6 with the allowed limits, and each kind that exceeds its limit raises an alert.
	 */
	private void checkExceedObject() {
		CounterEngine engine = CounterManager.getInstance().getCounterEngine();
		List<Object> objHashList = AgentManager.getObjHashList();
		currentJava = 0;
		currentMaria = 0;

		for (int i = 0; i < objHashList.size(); i++) {
			Integer objHash = (Integer) objHashList.get(i);
			ObjectPack op = AgentManager.getAgent(objHash.intValue());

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
		if(currentJava > limiteJavaee) {
			alertExceedObject("JavaEE", currentJava, limiteJavaee);
			countOk = false;
		}
		
		int limiteMaria = type == 2 ? overMaria : allowedMaria;
		if(currentMaria > limiteMaria) {
			alertExceedObject("MariaDB", currentMaria, limiteMaria);
			countOk = false;
		}
		
		// When the counts come back within their limits after a failure, a LICENSE_OK alert is
		// sent.
		if(!objCountOk && countOk) {
			alertLicenseOk();
		}
		objCountOk = countOk;
	}
	
	private void checkDuration() {
		long now = System.currentTimeMillis();
		// re-check every 6 hours
		if (now > lastCheckDurationTime + 21600000L) {
			lastCheckDurationTime = now;

			long today = DateUtil.yyyymmdd(DateUtil.yyyymmdd());
			// Adding one day to to's value lets the license remain valid through the whole of its
			// last day.
			long endTime = DateUtil.yyyymmdd(to) + 86400000L;
			if (today >= endTime) {
				durationOk = false;
				alertLicenseOver();
				System.out.println("*** License has expired. ***");
			} else {
				int leftDays = (int) ((endTime % today) / 86400000L - 1);
				// Warnings are raised when 0 to 7, exactly 15 or exactly 30 days remain.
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

	/**
	 * Level 0 alerts are used for failures and status, level 1 alerts for warnings.
	 */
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
		p.message = "Valid license remains " + (leftday) + " day(s).";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}
	
	private void alertNoLicense() {
		long now = System.currentTimeMillis();
		// Throttled to one alert per 30 seconds; since run() calls it every ten seconds while
		// unlicensed, that is about one alert every third pass.
		if(now < lastNoLicense + 30000) return;
		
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
	
	private void alertExceedObject(String type, int count, int allowedCount) {
		long now = System.currentTimeMillis();
		// Shares lastExceedObjectTime with alertNonNcdObject, so either alert suppresses the other
		// for five minutes, and a JavaEE alert also hides a MariaDB alert raised in the same pass.
		if(now < lastExceedObjectTime + 300000) return;
		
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
		if(now < lastExceedObjectTime + 300000) return;
		
		lastExceedObjectTime  = now;
		AlertPack p = new AlertPack();
		p.level = 0;
		p.title = "NON_NCD_OBJ";
		p.message = "Only NCD object allowed";
		p.time = System.currentTimeMillis();
		p.objType = "tuna";
		AlertCache.put(p);
	}
	
	private void alertNotAddress() {
		long now = System.currentTimeMillis();
		// Throttled to one alert per 30 seconds.
		if(now < lastNotAddress + 30000) return;
		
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
	 * Only types 1, 4 and 5 and types 2 and 3 add their limit and current-count keys; any other
	 * type returns just the common keys.
	 */
	public MapValue getLicenseInfo() {
		MapValue mv = new MapValue();
		mv.put("state", new BooleanValue(Configure.WORKABLE));
		mv.put("ver", "1.2");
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
	 * Builds a reader directly, without getInstance or a new thread, and runs the endless check
	 * loop on the calling thread.
	 */
	public static void main(String[] args) {
		try {
			EsnecilReader_1_3 m = new EsnecilReader_1_3();
			m.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
