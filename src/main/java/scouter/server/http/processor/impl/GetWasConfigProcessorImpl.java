/*
 * Fetches one agent's configuration through two agent calls. LIST_CONFIGURE_WAS supplies the
 * key/value/default rows for "configTable". GET_CONFIGURE_WAS supplies the raw "agentConfig" text.
 * If the first call returns no reply, the response holds only an "Agent Not Running" message.
 */
package scouter.server.http.processor.impl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.pack.MapPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.ListValue;
import scouter.server.core.AgentManager;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;
import scouter.server.netio.AgentCall;

public class GetWasConfigProcessorImpl implements ApiProcessor {

	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo) {
		JSONArray arr = new JSONArray();
		JSONObject jo = new JSONObject();

		int[] objHashArr = apVo.getObjHash();
		// Only the first object hash is used. An empty array throws
		// ArrayIndexOutOfBoundsException.
		int objHash = objHashArr[0];
		MapPack param = new MapPack();
		param.put("objHash", objHash);

		ObjectPack o = AgentManager.getAgent(objHash);
		MapPack p = AgentCall.call(o, "LIST_CONFIGURE_WAS", param);
		// A null reply ends the request early, with no configTable and no agentConfig.
		if (p == null) {
			jo.put("msg", "Agent Not Running");
			arr.add(jo);
			return arr;
		}
		ListValue keyList = p.getList("key");
		ListValue valueList = p.getList("value");
		ListValue defaultList = p.getList("default");
		
		JSONArray innerArr = new JSONArray();
		// Rows pair the i-th key, value and default, so the agent's three lists must line up by
		// index.
		for(int i = 0; i < keyList.size(); i++) {
			JSONObject innerJo = new JSONObject();
			innerJo.put("key", keyList.get(i).toJavaObject());
			innerJo.put("value", valueList.get(i).toJavaObject());
			innerJo.put("default", defaultList.get(i).toJavaObject());
			innerArr.add(innerJo);
		}
		jo.put("configTable", innerArr);
		
		// A missing reply or agentConfig entry on the second call gives an empty config text.
		MapPack p2 = AgentCall.call(o, "GET_CONFIGURE_WAS", param);
		String config = p2 == null || p2.get("agentConfig") == null ? null : p2.get("agentConfig").toString();
		if (config == null)
			config = "";
		jo.put("agentConfig", config);
		
		arr.add(jo);
		return arr;
	}
}
