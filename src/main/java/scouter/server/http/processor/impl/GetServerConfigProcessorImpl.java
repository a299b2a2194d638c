/*
 * Returns the server's configuration as one JSON object. "configTable" has one {key, value,
 * default} entry per setting, first the server's own settings and then those of ConfigureT2.
 * "serverConfig" holds the configuration text as loaded.
 */
package scouter.server.http.processor.impl;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.server.Configure;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

import tuna.server.ConfigureT2;

public class GetServerConfigProcessorImpl implements ApiProcessor {

	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo) {
		JSONArray arr = new JSONArray();
		JSONObject jo = new JSONObject();
		
		MapValue configMap = Configure.getInstance().getKeyValueInfo();
		ListValue keyList = configMap.getList("key");
		ListValue valueList = configMap.getList("value");
		ListValue defaultList = configMap.getList("default");		
		// The extension's settings (ConfigureT2) follow in the same table.
		MapValue t2Map = ConfigureT2.getInstance().getKeyValueInfo();
		// Rows are matched by index, so ConfigureT2's key, value and default lists must have the
		// same length. Each entry is added to the lists taken from the server's map.
		for (int i = 0; i < t2Map.getList("key").size(); i++) {
			keyList.add(t2Map.getList("key").get(i));
			valueList.add(t2Map.getList("value").get(i));
			defaultList.add(t2Map.getList("default").get(i));
		}

		JSONArray innerArr = new JSONArray();
		// The three lists are read at the same index, so value and default must have at least as
		// many entries as key.
		for(int i = 0; i < keyList.size(); i++) {
			JSONObject innerJo = new JSONObject();
			innerJo.put("key", keyList.get(i).toJavaObject());
			innerJo.put("value", valueList.get(i).toJavaObject());
			innerJo.put("default", defaultList.get(i).toJavaObject());
			innerArr.add(innerJo);
		}
		jo.put("configTable", innerArr);
		
		// The text comes from loadText, and a null result is sent as an empty string.
		String config = Configure.getInstance().loadText();
		if (config == null)
			config = "";
		jo.put("serverConfig", config);
		
		arr.add(jo);
		
		return arr;
	}

}
