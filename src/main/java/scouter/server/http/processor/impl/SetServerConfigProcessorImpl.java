package scouter.server.http.processor.impl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.server.Configure;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

/**
 * Saves the given serverConfig text as the server's config file, the text that
 * GetServerConfigProcessorImpl reads, and reports "success" or "fail".
 */
public class SetServerConfigProcessorImpl implements ApiProcessor {

	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo) {
		JSONArray arr = new JSONArray();
		JSONObject jo = new JSONObject();

		String setConfig = apVo.getParam().get("serverConfig").toString();

		if (Configure.getInstance().saveText(setConfig)) {
			jo.put("result", "success");
		} else {
			jo.put("result", "fail");
		}
		arr.add(jo);
		return arr;
	}
}
