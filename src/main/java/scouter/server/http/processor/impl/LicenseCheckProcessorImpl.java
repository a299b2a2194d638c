/*
 * Copies every entry of the license info map into one JSON object, converting each value with
 * toJavaObject, and returns that object as the array's single element.
 */
package scouter.server.http.processor.impl;

import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.value.MapValue;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

import tuna.server.Main;

public class LicenseCheckProcessorImpl implements ApiProcessor{

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public JSONArray process(ApiRequestVo apVo) {
		JSONArray arr = new JSONArray();
		JSONObject jo = new JSONObject();
		
		MapValue mv = Main.esnReader.getLicenseInfo();
		
		Set keySet = mv.keySet();
		
		for(Object key : keySet) {
			// Keys are cast to String for the lookup, so the map's keys must be strings.
			jo.put(key.toString(), mv.get((String) key).toJavaObject());
		}
		arr.add(jo);
		
		return arr;
	}

}
