/*
 * Adds up one cached counter across the requested objects and returns the total under that
 * counter's name in a one-object array.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.value.NumberValue;
import scouter.lang.value.Value;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

public class E2EScriptErrorProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) throws IOException {
        JSONArray arr = new JSONArray();
        JSONObject jo = new JSONObject();

        int errorCount = 0;
        for(int i = 0 ; i < apVo.getObjHash().length ; i++){
            CounterKey ck = new CounterKey(apVo.getObjHash()[i], apVo.getCounter()[0], apVo.getTimeType());
            Value val = CounterCache.get(ck);
            // Missing entries add nothing. Each value is truncated by intValue before it is added,
            // so 2.7 and 1.6 give 3, and a value that is not a NumberValue fails the cast.
            if(val!=null) errorCount += ((NumberValue)val).intValue();
        }
        jo.put(apVo.getCounter()[0], errorCount);
        arr.add(jo);
        return arr;
    }

}
