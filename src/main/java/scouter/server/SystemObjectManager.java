package scouter.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scouter.server.http.model.ApiServerConstants;

import tuna.server.db.elastic.common.ElasticCommonDao;

/**
 * Systems and their objects, as the system-object index links them (ObjectESWR links every new
 * object to the "DEFAULT" system).
 */
public class SystemObjectManager {

	private static SystemObjectManager inst;

	private SystemObjectManager() {
	}

	public final synchronized static SystemObjectManager getInstance() {
		if (inst == null) {
			inst = new SystemObjectManager();
		}
		return inst;
	}

	/**
	 * The hashes of the objects linked to the system.
	 */
	public int[] getObjectArrBySystemId(String systemId) throws IOException {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(ApiServerConstants.SYSTEM_ID, systemId);
		List<Map<String, Object>> list = new ElasticCommonDao().retrieveList(ApiServerConstants.INDEX_SYSTEM_OBJECT, param, null,
				new String[] { ApiServerConstants.OBJECT_ID });
		int[] objHash = new int[list.size()];
		for (int i = 0; i < objHash.length; i++) {
			objHash[i] = ((Number) list.get(i).get(ApiServerConstants.OBJECT_ID)).intValue();
		}
		return objHash;
	}
}
