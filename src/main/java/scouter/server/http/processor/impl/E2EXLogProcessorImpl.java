/*
 * Builds the e2e heat-map response for a time range. It collects the requested object hashes into
 * a set and reads the range from the xlogFromTime and xlogToTime params. It asks the "e2e"
 * heat-map metering for buckets per time key, then writes one JSON object that maps each time in
 * milliseconds to that time's bucket counts.
 */
package scouter.server.http.processor.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.db.elastic.vo.HeatMapBucket;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;
import scouter.util.IntSet;

import tuna.server.counter.heatmap.HeatMapMeteringManager;

public class E2EXLogProcessorImpl implements ApiProcessor {
	@SuppressWarnings("unchecked")
	@Override
	public JSONArray process(ApiRequestVo apVo){
		
		JSONArray arr = new JSONArray();
		
		IntSet set = new IntSet();
		for (int objHash : apVo.getObjHash())
			set.add(objHash);
		
		long fromTime = Long.parseLong(apVo.getParam().get("xlogFromTime").toString());
		long toTime = Long.parseLong(apVo.getParam().get("xlogToTime").toString());
		
		// The set removes duplicate hashes, so an object listed twice is queried once.
		Map<Long, HeatMapBucket[]> map = HeatMapMeteringManager.getHeatMapMetering("e2e").getObjectTimeBucket(set, fromTime, toTime);
		Iterator<Long> keys = map.keySet().iterator();
		JSONObject jo = new JSONObject();
		
		while(keys.hasNext()) {
			Long time = keys.next();
			// Keys are treated as seconds, so a key of 5 becomes 5000.
			long timeMills = TimeUnit.SECONDS.toMillis(time);
			HeatMapBucket[] innerBucket = map.get(time);
			List xlog = new ArrayList();
			for(HeatMapBucket bucket : innerBucket) {
				// Error buckets are negated so that one list carries both kinds of bucket. An
				// error bucket with count 3 is added as -3.
				if (bucket.error) {
					xlog.add(bucket.count * -1);
				} else {
					xlog.add(bucket.count);
				}
			}
			
			jo.put(timeMills, xlog);
		
		}
		// Every time key goes into the same object, so the array holds exactly one element, and
		// that element is empty when no buckets come back.
		arr.add(jo);
		return arr;
	}
}
