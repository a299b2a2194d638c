/*
 * Sends new configuration text to one agent with SET_CONFIGURE_WAS. It reports "success" only when
 * the agent replies with a "result" whose text is "true", and "fail" otherwise.
 */
package scouter.server.http.processor.impl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.pack.MapPack;
import scouter.lang.pack.ObjectPack;
import scouter.server.core.AgentManager;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;
import scouter.server.netio.AgentCall;

public class SetWasConfigProcessorImpl implements ApiProcessor {

	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo) {
		JSONArray arr = new JSONArray();
		JSONObject jo = new JSONObject();

		int[] objHashArr = apVo.getObjHash();
		// Only the first object hash is used. The request must carry an "agentConfig" param,
		// because toString is called on it directly.
		int objHash = objHashArr[0];
		String setConfig = apVo.getParam().get("agentConfig").toString();
		MapPack param = new MapPack();
		param.put("objHash", objHash);
		param.put("setConfig", setConfig);

		ObjectPack o = AgentManager.getAgent(objHash);

		MapPack p = AgentCall.call(o, "SET_CONFIGURE_WAS", param);

		// A null reply from the agent, or a missing "result", reports "fail".
		String success = p == null || p.get("result") == null ? "" : p.get("result").toString();

		// The comparison is exact and case-sensitive, so "TRUE" also reports "fail".
		if (success.equals("true")) {
			jo.put("result", "success");
		} else {
			jo.put("result", "fail");
		}
		arr.add(jo);
		return arr;
	}
}
