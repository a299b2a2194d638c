package tuna.server.manager;

import java.util.ArrayList;
import java.util.List;

import scouter.lang.pack.ObjectPack;
import scouter.server.Logger;
import scouter.server.core.AgentManager;

import tuna.server.db.elastic.ObjectESWR;

/**
 * Singleton; the Thread base is never started in the shown code.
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
				AgentManager.getObjectMap().remove(objHash);
			}

			ObjectESWR.getInstance().remove(hashList);
			
		} catch (Exception ex) {
			Logger.println("R100", 10, ex.getMessage());
		}
	}

}
