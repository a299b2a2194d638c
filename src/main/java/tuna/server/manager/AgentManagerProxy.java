package tuna.server.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import scouter.lang.AlertLevel;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.MapValue;
import scouter.server.CounterManager;
import scouter.server.Logger;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.AlertCache;
import scouter.server.http.model.ApiServerConstants;
import scouter.util.IntSet;

import tuna.server.ConfigureT2;
import tuna.server.db.elastic.ObjectESWR;

/**
 * Singleton; its Thread base is never started.
 */
public class AgentManagerProxy extends Thread {

	private static AgentManagerProxy inst;

	private AgentManagerProxy() {

	}

	public final synchronized static AgentManagerProxy getInstance() {
		if (inst == null) {
			inst = new AgentManagerProxy();
		}
		return inst;
	}

	/**
	 * Family code of the object's type in the counter engine: javaee 1, host 2, enduser 3, any
	 * other 0.
	 */
	public static byte getFamily(ObjectPack pack) {
		String family = CounterManager.getInstance().getCounterEngine().getFamilyNameFromObjType(pack.objType);
		if (ApiServerConstants.JAVAEE.equals(family)) {
			return ApiServerConstants.FAMILY_JAVAEE;
		} else if (ApiServerConstants.HOST.equals(family)) {
			return ApiServerConstants.FAMILY_HOST;
		} else if (ApiServerConstants.ENDUSER.equals(family)) {
			return ApiServerConstants.FAMILY_ENDUSER;
		}
		return 0;
	}

	/**
	 * Live state of the object: whether the collector holds it as alive.
	 */
	public static boolean getStatus(ObjectPack pack) {
		return AgentManager.isActive(pack.objHash);
	}

	/**
	 * Hashes with no registered agent are skipped; returns null instead of a partial list if any
	 * lookup throws.
	 */
	public List<ObjectPack> getObjectList(List<Integer> hashList) {

		ObjectPack obj;
		List<ObjectPack> objList = new ArrayList<ObjectPack>();
		try {
			for (int objHash : hashList) {
				obj = AgentManager.getAgent(objHash);
				if (obj != null)
					objList.add(obj);
			}
		} catch (Exception ex) {
			objList = null;
		}
		return objList;
	}

	/**
	 * Agents are dropped from the in-memory map before the stored records are removed; an
	 * exception is only logged, so the two can end up out of step.
	 */
	public void removeObject(List<Integer> hashList) {
		try {
			for (int objHash : hashList) {
				AgentManager.removeAgents(Collections.<Object>singletonList(objHash), false);
			}

			ObjectESWR.getInstance().remove(hashList);
			
		} catch (Exception ex) {
			Logger.println("R100", 10, ex.getMessage());
		}
	}

	/**
	 * Counts the alerts of the given objects from the last alert_sum_interval minutes that the
	 * collector's alert cache holds: "err" for error and fatal levels, "warn" for warnings.
	 */
	public static MapValue getAlertCount(IntSet objSet) {
		int err = 0;
		int warn = 0;
		for (AlertPack pack : getRecentAlertInfo(objSet)) {
			if (pack.level >= AlertLevel.ERROR) {
				err++;
			} else if (pack.level == AlertLevel.WARN) {
				warn++;
			}
		}
		MapValue m = new MapValue();
		m.put("err", err);
		m.put("warn", warn);
		return m;
	}

	/**
	 * The alerts of the given objects from the last alert_sum_interval minutes, oldest first.
	 */
	public static List<AlertPack> getRecentAlertInfo(IntSet objSet) {
		long from = System.currentTimeMillis() - ConfigureT2.getInstance().alert_sum_interval * 60000L;
		List<AlertPack> list = new ArrayList<AlertPack>();
		for (AlertPack pack : AlertCache.cache().getList(objSet, 0, 0)) {
			if (pack.time >= from) {
				list.add(pack);
			}
		}
		return list;
	}
}
