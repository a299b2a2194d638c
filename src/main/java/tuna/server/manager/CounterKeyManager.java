package tuna.server.manager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import scouter.lang.Counter;
import scouter.lang.Family;
import scouter.server.CounterManager;

/**
 * Tells the family ("javaee", "host", ...) that a counter belongs to, from the collector's counter
 * engine (counters.xml and the site's own counters).
 */
public class CounterKeyManager {

	private static CounterKeyManager inst;

	private CounterKeyManager() {
	}

	public final synchronized static CounterKeyManager getInstance() {
		if (inst == null) {
			inst = new CounterKeyManager();
		}
		return inst;
	}

	/**
	 * Counter name to family name, read from the engine on each call so that counters added at run
	 * time are known; a counter of several families keeps the first one.
	 */
	public Map<String, String> getCounterKeyMap() {
		Map<String, String> counterKeyMap = new HashMap<String, String>();
		Enumeration<Family> en = CounterManager.getInstance().getCounterEngine().getRawFamilyMap().values();
		while (en.hasMoreElements()) {
			Family family = en.nextElement();
			for (Counter counter : family.listCounters()) {
				counterKeyMap.putIfAbsent(counter.getName(), family.getName());
			}
		}
		return counterKeyMap;
	}
}
