/*
 * Sums a map-valued counter key by key across the requested objects. For each object hash, the
 * realtime cache entry of the first requested counter is read as a MapValue. Each key's float
 * value is added into one shared JSON object, so keys reported by several objects add up and other
 * keys appear once. Objects with no cache entry are skipped, and the result is a single-object
 * array.
 */
package scouter.server.http.processor.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.TimeTypeEnum;
import scouter.lang.value.MapValue;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

public class E2ERegionProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) {
        JSONArray arr = new JSONArray();
        JSONObject jo = new JSONObject();

        // Duplicate hashes are kept, so an object listed twice is added twice.
        List<Integer> objHashList = new ArrayList<>();
        for (int objHash : apVo.getObjHash()) {
            objHashList.add(objHash);
        }

        String counter = apVo.getCounter()[0];

        for (Integer objHash : objHashList) {
            // The time type is always realtime here; the request's time type is not used.
            CounterKey counterKey = new CounterKey(objHash, counter, TimeTypeEnum.REALTIME);
            // The cast expects the counter to be cached as a MapValue; any other value type throws
            // ClassCastException.
            MapValue mapValue = (MapValue) CounterCache.get(counterKey);

            if(null != mapValue) {
                Set<String> keySet = mapValue.keySet();
                for (String key : keySet) {
                    Float v = mapValue.getFloat(key);
                    if (jo.containsKey(key)) {
                        // The running total is read back through its text form; 1.5 and then 2.0
                        // for the same key give 3.5.
                        jo.put(key, Float.valueOf(v.floatValue() + Float.parseFloat(jo.get(key).toString())));
                    } else {
                        jo.put(key, Float.valueOf(v.floatValue()));
                    }
                }
            }
        }
        arr.add(jo);
        return arr;
    }
}
