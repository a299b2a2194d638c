/*
 * Sums or averages cached counter values across the requested agents and returns them as one JSON
 * object. process goes through every requested object hash. It keeps only known agents of the
 * javaee family whose type is not apache-httpd. For each requested counter it reads the cached
 * value under the request's time type and groups the values by counter name. Counters named in
 * AVG_LIST are then reduced with putAvg and those in SUM_LIST with putSum, and both results are
 * truncated to int. Counters in neither list are collected but left out of the output, which is
 * always a single-element array.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.DoubleValue;
import scouter.lang.value.Value;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.model.ApiServerConstants;
import scouter.server.http.processor.ApiProcessor;

import tuna.server.manager.AgentManagerProxy;

public class ActiveServiceCountProcessorImpl implements ApiProcessor {
    /**
     * Counter names whose per-agent values are averaged.
     */
    private static final String [] AVG_LIST = {
            "07T",
            "08T"
    };
    /**
     * Counter names whose per-agent values are summed. A name must not also appear in AVG_LIST,
     * because the sum is put after the average and would replace it.
     */
    private static final String [] SUM_LIST = {
            "10U",
            "32S",
            "12S"
    };

    @Override
    public JSONArray process(ApiRequestVo apVo) throws IOException {
        JSONArray arr = new JSONArray();
        JSONObject jo = new JSONObject();
        ObjectPack o;

        Map<String, List<Value>> map = new HashMap<>();

        // collect counter values of JavaEE agents, apache-httpd excluded
        for(int i = 0 ; i < apVo.getObjHash().length ; i++) {
            final int objHash = apVo.getObjHash()[i];
            o = AgentManager.getAgent(objHash);
            // Only javaee objects count, and an apache-httpd object is skipped even within
            // that family; hashes with no known agent are ignored.
            if(o!=null && AgentManagerProxy.getFamily(o)== ApiServerConstants.FAMILY_JAVAEE && !o.objType.equals("apache-httpd")){
                for(int j = 0 ; j < apVo.getCounter().length ; j++) {
                    CounterKey ck = new CounterKey(apVo.getObjHash()[i], apVo.getCounter()[j], apVo.getTimeType());
                    Value val = CounterCache.get(ck);
                    // A missing cache entry still adds a zero, so averages divide by the number of
                    // matching agents, not by the number that reported; values 10 and missing
                    // average to 5.
                    if(val==null) val = new DoubleValue(0.0);

                    // Lists are created only when a first value arrives, so every list in the map
                    // holds at least one entry and putAvg never divides by zero.
                    if(!map.containsKey(apVo.getCounter()[j])){
                        List<Value> list = new ArrayList<>();
                        list.add(val);
                        map.put(apVo.getCounter()[j], list);
                    } else {
                        map.get(apVo.getCounter()[j]).add(val);
                    }
                }
            }
        }

        // If no agent passed the filter the map is empty and the result is [{}].
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            if(Arrays.stream(AVG_LIST).anyMatch(key::equals)) {
                jo.put(key, putAvg(map.get(key)));
            }
            if(Arrays.stream(SUM_LIST).anyMatch(key::equals)) {
                jo.put(key, putSum(map.get(key)));
            }
        }

        arr.add(jo);
        return arr;
    }

    private static double round (double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) keeps the exact binary value before the half-up rounding; 12.5 is
        // exact and becomes 13 at zero places.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

    private static int putAvg(List<Value> arr) {
        Double sum = 0.0;

        for (Value val: arr) {
            // Each value is parsed from its text form, so a Value whose toString is not a number
            // throws NumberFormatException.
            Double d = Double.valueOf(val.toString());
            sum =  sum.doubleValue() +  d.doubleValue();
        }

        // The cast truncates instead of rounding; values 7, 8 and 8 give 23 / 3 = 7.67 and return
        // 7.
        return (int) (sum.doubleValue() / arr.size());
    }

    private static int putSum(List<Value> arr) {
        Double sum = 0.0;

        for (Value val: arr) {
            Double d = Double.valueOf(val.toString());
            sum =  sum.doubleValue() +  d.doubleValue();
        }

        // Unlike putAvg, the sum is rounded half-up before the cast, so 12.5 returns 13.
        return (int) round(sum.doubleValue(), 0);
    }
}
