package tuna.server.counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CounterManager {

	private static CounterManager inst = new CounterManager();

	private Map<String, Map<String, MeterPerf>> counterMap = new ConcurrentHashMap<>();
	private Map<String, Map<String, MeterPerf>> countryCounterMap = new ConcurrentHashMap<>();
	private Map<String, Map<String, MeterPerf>> regionCounterMap = new ConcurrentHashMap<>();

	public static CounterManager getInstance() {
		return inst;
	}

	/**
	 * Returns the meter for objName and key, creating the per-object map and the meter on first
	 * use, so the result is never null. Synchronized so that two first uses create one meter.
	 */
	public synchronized MeterPerf getMeter(String objName, String key) {
		Map<String, MeterPerf> perfMap = null;
		if (!counterMap.containsKey(objName)) {
			perfMap = new ConcurrentHashMap<>();
			counterMap.put(objName, perfMap);
		} else
			perfMap = counterMap.get(objName);
		if (!perfMap.containsKey(key)) {
			MeterPerf perf = new MeterPerf();
			perfMap.put(key, perf);
		}
		return counterMap.get(objName).get(key);
	}

	/**
	 * Works like getMeter, but mode 0 uses the country map and any other mode value uses the
	 * region map.
	 */
	public synchronized MeterPerf getLocationMeter(String objName, String key, int mode) {
		Map<String, MeterPerf> perfMap = null;
		if (mode == 0) { // country
			if (!countryCounterMap.containsKey(objName)) {
				perfMap = new ConcurrentHashMap<>();
				countryCounterMap.put(objName, perfMap);
			} else
				perfMap = countryCounterMap.get(objName);
			if (!perfMap.containsKey(key)) {
				MeterPerf perf = new MeterPerf();
				perfMap.put(key, perf);
			}
			return countryCounterMap.get(objName).get(key);
		} else {
			if (!regionCounterMap.containsKey(objName)) {
				perfMap = new ConcurrentHashMap<>();
				regionCounterMap.put(objName, perfMap);
			} else
				perfMap = regionCounterMap.get(objName);
			if (!perfMap.containsKey(key)) {
				MeterPerf perf = new MeterPerf();
				perfMap.put(key, perf);
			}
			return regionCounterMap.get(objName).get(key);
		}

	}

	/**
	 * Returns the live map rather than a copy. CounterWorker iterates it directly on every cycle,
	 * which a concurrent map allows while meters are added.
	 */
	public Map<String, Map<String, MeterPerf>> getCounterMap() {
		return counterMap;
	}

	public Map<String, Map<String, MeterPerf>> getCountryCounterMap() {
		return countryCounterMap;
	}

	public Map<String, Map<String, MeterPerf>> getRegionCounterMap() {
		return regionCounterMap;
	}

}
