/*
 * Serves the multi-system dashboard requests. It first replaces the request's object hashes with
 * the objects of its first system id. The request type then picks one view: host rows (S01),
 * javaee rows (S02), alert counts (S04), aggregated counters (S06), recent alerts (S07) or
 * per-object counters (S08). A request with no system, or with a type not listed, gets an empty
 * array.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.DoubleValue;
import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.lang.value.Value;
import scouter.server.SystemObjectManager;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.model.ApiServerConstants;
import scouter.server.http.processor.ApiProcessor;
import scouter.util.IntSet;

import tuna.server.ConfigureT2;
import tuna.server.manager.AgentManagerProxy;

public class MultiSystemDashboardProcessorImpl implements ApiProcessor {
	/**
	 * Counters in this list are averaged across objects in S06.
	 */
	private static final String[] AVG_LIST = new String[] {"07T", "08T"};
	/**
	 * Counters in this list are summed across objects in S06.
	 */
	private static final String[] SUM_LIST = new String[] {"10U", "32S", "12S"};
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo) throws IOException {
		JSONArray arr = new JSONArray();
		Enumeration<ObjectPack> en = AgentManager.getObjPacks();
		if (apVo.getSystem() == null)
			return arr;
		
		// Only the first system id is used. Every case below works on this replaced hash list, not
		// on the hashes the caller sent.
		apVo.setObjHash(SystemObjectManager.getInstance().getObjectArrBySystemId(apVo.getSystem()[0]));
		
		switch(apVo.getReqType()) {
		case "S01":
			while(en.hasMoreElements()) {
				ObjectPack objPack = en.nextElement();
				// Host objects are listed here, while S02 and S06 use javaee objects.
				if (Arrays.stream(apVo.getObjHash()).anyMatch(hash -> hash == objPack.objHash) && AgentManagerProxy.getFamily(objPack) == ApiServerConstants.FAMILY_HOST) {
					JSONObject jo = new JSONObject();
					jo.put("24S", objPack.objHash);
					jo.put("21S", objPack.address);
					jo.put("22S", objPack.objName);
					
					// Counters are read from the cache with the request's time type, and a missing
					// value is put as null.
					CounterKey ck = new CounterKey(objPack.objHash, "55S", apVo.getTimeType());
					jo.put("55S", CounterCache.get(ck));
					ck = new CounterKey(objPack.objHash, "56S", apVo.getTimeType());
					jo.put("56S", CounterCache.get(ck));
					
					jo.put("18S", AgentManagerProxy.getStatus(objPack));
					
					arr.add(jo);
				}
			}
			break;
		case "S02":
			while(en.hasMoreElements()) {
				ObjectPack objPack = en.nextElement();
				if (Arrays.stream(apVo.getObjHash()).anyMatch(hash -> hash == objPack.objHash) && AgentManagerProxy.getFamily(objPack) == ApiServerConstants.FAMILY_JAVAEE) {
					JSONObject jo = new JSONObject();
					jo.put("24S", objPack.objHash);
					jo.put("21S", objPack.address);
					jo.put("22S", objPack.objName);
					
					CounterKey ck = new CounterKey(objPack.objHash, "12S", apVo.getTimeType());
					jo.put("12S", CounterCache.get(ck));
					
					ck = new CounterKey(objPack.objHash, "07T", apVo.getTimeType());
					jo.put("07T", CounterCache.get(ck));
					
					ck = new CounterKey(objPack.objHash, "53T", apVo.getTimeType());
					// "53T" is a list whose first three ints are summed. For example, [2, 5, 1]
					// gives 8. A missing value gives 0.
					Value val = CounterCache.get(ck);
					if (val != null) {
						ListValue listVal = (ListValue) val;
						jo.put("53T", listVal.getInt(0) + listVal.getInt(1) + listVal.getInt(2));
					} else {
						jo.put("53T", 0);
					}
					
					jo.put("18S", AgentManagerProxy.getStatus(objPack));
					
					arr.add(jo);
				}
			}
			break;
		case "S04":
			int[] objHash = apVo.getObjHash();
			IntSet hashSet = new IntSet();
			for (int i = 0; i< objHash.length; i++) {
				hashSet.add(objHash[i]);
			}
			// The hashes are collected into a set, so duplicates are counted once.
			MapValue alertCount = AgentManagerProxy.getAlertCount(hashSet);
			JSONObject jo = new JSONObject();
			jo.put("err", alertCount.get("err"));
			jo.put("warn", alertCount.get("warn"));
			// The configured summary interval is returned with the counts.
			jo.put("interval", ConfigureT2.getInstance().alert_sum_interval);
			arr.add(jo);
			break;
		case "S06":
			jo = new JSONObject();
			// Collects the values of each counter name across the qualifying objects. A counter
			// gets an entry only after it has at least one value.
			Map<String, List<Value>> map = new HashMap<>();
			for(int i = 0; i < apVo.getObjHash().length; i++) {
				int objHash2 = apVo.getObjHash()[i];
				ObjectPack o = AgentManager.getAgent(objHash2);
				// S06 skips unknown objects, objects that are not javaee, and apache-httpd.
				// Their counters never reach the aggregates.
				if (o == null || AgentManagerProxy.getFamily(o) != ApiServerConstants.FAMILY_JAVAEE || o.objType.equals("apache-httpd"))
					continue;
				
				for (int j = 0; j < apVo.getCounter().length; j++) {
					CounterKey ck = new CounterKey(apVo.getObjHash()[i], apVo.getCounter()[j], apVo.getTimeType());
					Value val = CounterCache.get(ck);
					
					// Missing counters count as zero, so they still add to the list size that
					// putAvg divides by.
					if(val == null) {
						val = new DoubleValue(0);
					}
					
					if(!map.containsKey(apVo.getCounter()[j])) {
						List<Value> list = new ArrayList<>();
						list.add(val);
						map.put(apVo.getCounter()[j], list);
					} else {
						map.get(apVo.getCounter()[j]).add(val);
					}
				}
			}
			Set<String> keySet = map.keySet();
			for(String key : keySet) {
				// Counters that are in neither AVG_LIST nor SUM_LIST are collected but never
				// written to the response.
				if(Arrays.stream(AVG_LIST).anyMatch(key::equals)) {
					jo.put(key, putAvg(map.get(key)));
				}
				if(Arrays.stream(SUM_LIST).anyMatch(key::equals)) {
					jo.put(key, putSum(map.get(key)));
				}
			}
			arr.add(jo);
			
			break;
		case "S07":
			int[] objHashes = apVo.getObjHash();
			IntSet hashSet2 = new IntSet();
			jo = new JSONObject();
			
			for (int i = 0; i< objHashes.length; i++) {
				hashSet2.add(objHashes[i]);
			}
			
			//Get recent alert packs.
			List<AlertPack> alertList = AgentManagerProxy.getRecentAlertInfo(hashSet2);
			List<Map<String, Object>> lv = new ArrayList<Map<String, Object>>();
			for (AlertPack ap : alertList) {
				Map<String, Object> innerMv = new HashMap<String, Object>();
				innerMv.put("time", ap.time);
				innerMv.put("level", ap.level);
				innerMv.put("title", ap.title);
				innerMv.put("message", ap.message);
				innerMv.put("object", ap.objHash);
				lv.add(innerMv);
			}
			jo.put("alert", lv);			
			arr.add(jo);
			
			break;
		case "S08":
			// Unlike S01 and S02, every object in the system is listed here, whatever its family,
			// with the requested counters as stored in the cache.
			for(int i = 0; i < apVo.getObjHash().length; i++) {
				jo = new JSONObject();
				jo.put("24S", apVo.getObjHash()[i]);
				for (int j = 0; j < apVo.getCounter().length; j++) {
					CounterKey ck = new CounterKey(apVo.getObjHash()[i], apVo.getCounter()[j], apVo.getTimeType());
					Value val = CounterCache.get(ck);
					jo.put(apVo.getCounter()[j], val);
				}
				arr.add(jo);
			}
			break;
		}
		
		return arr;
	}
	
	/**
	 * Maps "linux" and "windows" to "host" and every other type to "javaee".
	 */
	private String getFamily(String objType) {
		switch(objType) {
		case "linux":
		case "windows":
			return "host";
		case "tomcat":
			return "javaee";
		default:
			return "javaee";
		}
	}

	
	/**
	 * Rounds HALF_UP on the double's exact binary value.
	 */
	private static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
	/**
	 * Each value is parsed from its toString text, so it must print as a number. The mean is cut
	 * toward zero by the int cast, so 3 and 4 give 3. The list is never empty, because S06 creates
	 * each list with one value.
	 */
	private static int putAvg(List<Value> arr) {
		Double sum = 0.0;
		for(Value val : arr) {
			Double d = Double.valueOf(val.toString()).doubleValue();
			sum += d;
		}
		return (int) (sum / arr.size());
	}
	
	/**
	 * Unlike putAvg, the total is rounded HALF_UP before the cast, so 2.5 gives 3.
	 */
	private static int putSum(List<Value> arr) {
		Double sum = 0.0;
		for(Value val: arr) {
			Double d = Double.valueOf(val.toString()).doubleValue();
			sum += d;
		}
		
		return (int) round(sum, 0);
	}
}
