/*
 * Answers counter requests for a list of objects from the in-memory counter cache. It builds one
 * JSON row per object hash, holding that hash under "24S" and each requested counter's current
 * value. Depending on the request type, it then rewrites rows into percentages and appends an AVG
 * row and/or a SUM row computed over all the object rows. The percent step runs on each row before
 * the row is added, so the averages and sums see the rewritten rows.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.value.DoubleValue;
import scouter.lang.value.ListValue;
import scouter.lang.value.NumberValue;
import scouter.lang.value.Value;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.model.ApiServerConstants;
import scouter.server.http.processor.ApiProcessor;

public class GeneralProcessorImpl implements ApiProcessor {
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo) throws IOException {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < apVo.getObjHash().length; i++) {
			JSONObject jo = new JSONObject();
			jo.put("24S", apVo.getObjHash()[i]);
			for (int j = 0; j < apVo.getCounter().length; j++) {
				// Each value is looked up by object hash, counter name and the request's time
				// type.
				CounterKey ck = new CounterKey(apVo.getObjHash()[i], apVo.getCounter()[j], apVo.getTimeType());
				Value val = CounterCache.get(ck);
				if (val instanceof ListValue) {
					// A ListValue is reduced before it is added. For "02T", a null result is added
					// as null.
					val = processListValue(apVo.getCounter()[j], (ListValue) val);
					jo.put(apVo.getCounter()[j], val == null ? null : val.toJavaObject());
				} else {
					// Values that are not lists are stored as cache Value objects, or null when
					// the cache has none. putAvg and putSum cast these to NumberValue.
					jo.put(apVo.getCounter()[j], val);
				}
			}
					
			// Only the request types in the PERCENT_LIST constant rewrite the row.
			if(Arrays.stream(ApiServerConstants.PERCENT_LIST).anyMatch(apVo.getReqType()::equals)) {
				jo = putPercent(apVo.getReqType(), jo);
			}
			
			arr.add(jo);
		}
		
		// The AVG row is appended before the SUM check, so when both apply, putSum also walks the
		// AVG row. It adds nothing, because that row has no counter keys.
		if(Arrays.stream(ApiServerConstants.AVG_LIST).anyMatch(apVo.getReqType()::equals)) {
			arr = putAvg(arr, apVo.getCounter());
		}
		if(Arrays.stream(ApiServerConstants.SUM_LIST).anyMatch(apVo.getReqType()::equals)) {
			arr = putSum(arr, apVo.getCounter());

		}
		
		return arr;
	}
	
	/**
	 * For "02T" the result is index 1 as a percentage of index 0, to 2 places. For example, [200,
	 * 50] gives 25.0. It returns null if either element is missing or index 0 is zero.
	 */
	private static Value processListValue(String counter, ListValue listVal) {
		Value resultVal = null;
		
		switch(counter) {
		case "02T":
			if (listVal.get(0) != null && listVal.get(1) != null && listVal.getDouble(0) != 0) {
				double result = (listVal.getDouble(1) * 100.0) / listVal.getDouble(0);
				result = round(result, 2);
				resultVal = new DoubleValue(result);
			}
			break;
		default:
			resultVal = listVal;
			break;
		}
		
		return resultVal;
	}
	
	/**
	 * new BigDecimal(value) keeps the double's exact binary value before HALF_UP rounding. For
	 * example, 2.675 is stored slightly below itself and rounds to 2.67.
	 */
	private static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}

	
	/**
	 * Averages each counter over the rows that have a non-null value for it, to 2 places. For
	 * example, values 10 and 20 with one row missing give 15.0. A counter with no values, or with
	 * a zero sum, gets 0.0. The result goes into a new row {"AVG": {...}}, which is appended to
	 * the same array.
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray putAvg(JSONArray arr, String[] counterKeyArr) {
		JSONObject jo = new JSONObject();
		double [] sum = new double[counterKeyArr.length];
		double [] avg = new double[counterKeyArr.length];
		int [] count = new int[counterKeyArr.length];
		
		for (int i = 0; i < counterKeyArr.length; i ++) {
			sum[i] = 0.0;
			avg[i] = 0.0;
			count[i] = 0;
		}
		for (int i = 0; i < arr.size(); i++) {
			JSONObject o = (JSONObject) arr.get(i);
			for (int j = 0; j < counterKeyArr.length; j++) {
				// Nulls are skipped and not counted, so a missing value does not pull the average
				// down.
				if (o.get(counterKeyArr[j]) != null) {
					count[j]++;
					sum[j] += ((NumberValue) o.get(counterKeyArr[j])).doubleValue();
				}
			}
		}
		JSONObject innerJo = new JSONObject();
		for (int i= 0; i < counterKeyArr.length; i++) {
			if (sum[i] != 0.0 && count[i] != 0) {
				avg[i] = round(sum[i] / count[i], 2);
			} else {
				avg[i] = 0.0;
			}
			innerJo.put(counterKeyArr[i], avg[i]);
		}
		jo.put("AVG", innerJo);
		arr.add(jo);
		
		return arr;
	}

	/**
	 * Adds up each counter across all rows, skipping nulls, and rounds each total to 2 places. A
	 * counter with no values gets 0.0. The totals go into a row {"SUM": {...}}, which is appended
	 * to the array.
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray putSum(JSONArray arr, String[] counterKeyArr) {
		JSONObject jo = new JSONObject();
		double [] sum = new double[counterKeyArr.length];
				
		for (int i = 0; i < counterKeyArr.length; i ++) {
			sum[i] = 0.0;

		}
		for (int i = 0; i < arr.size(); i++) {
			JSONObject o = (JSONObject) arr.get(i);
			for (int j = 0; j < counterKeyArr.length; j++) {
				if (o.get(counterKeyArr[j]) != null) {
					sum[j] += ((NumberValue) o.get(counterKeyArr[j])).doubleValue();
				}
			}
		}
		JSONObject innerJo = new JSONObject();
		for (int i= 0; i < counterKeyArr.length; i++) {
			innerJo.put(counterKeyArr[i], round(sum[i], 2));
		}
		jo.put("SUM", innerJo);
		arr.add(jo);
		
		return arr;
	}


	
	/**
	 * Only "H07" changes the row. Any other type returns the row unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static JSONObject putPercent(String reqType, JSONObject jo) {
		switch(reqType) {
		case "H07":
			// "11U" is 67S as a percentage of 66S. For example, 66S=200 and 67S=30 give 15.0. Both
			// source counters are removed either way. A zero 66S gives null.
			if (jo.get("66S") != null && jo.get("67S") != null && ((NumberValue) jo.get("66S")).doubleValue() != 0) {
				jo.put("11U", round(100.0 * ((NumberValue) jo.get("67S")).doubleValue() / ((NumberValue) jo.get("66S")).doubleValue(), 2));
			} else {
				jo.put("11U", null);
			}
			jo.remove("66S");
			jo.remove("67S");
			break;
		}
		
		return jo;
	}
}
