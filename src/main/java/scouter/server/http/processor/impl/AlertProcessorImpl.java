/*
 * Returns the alerts recorded for the requested objects since a position the caller holds in the
 * alert cache. The loop and index parameters mark where the caller last read. AlertCache returns
 * the newer entries together with a new loop and index, which are echoed back so the next call can
 * continue from there. The configured alert_sum_interval is added to each reply.
 */
package scouter.server.http.processor.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.pack.AlertPack;
import scouter.lang.value.DecimalValue;
import scouter.server.core.cache.AlertCache;
import scouter.server.core.cache.CacheOut;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;
import scouter.util.IntSet;

import tuna.server.ConfigureT2;

public class AlertProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) {
        JSONArray arr = new JSONArray();
        JSONObject jo = new JSONObject();
        // loop is parsed from text, but index is cast directly, so index must arrive as an
        // Integer.
        long loop = Long.parseLong(apVo.getParam().get("loop").toString());
        int index = (int) apVo.getParam().get("index");

	    IntSet objSet = new IntSet();

        for (int objHash : apVo.getObjHash()) {
            objSet.add(objHash);
        }

        CacheOut d = AlertCache.cache().get(objSet, loop, index);
        // When the cache returns nothing, the method returns null rather than an empty array.
        if (d == null) return null;

        // An index of 0 returns only the position and interval and leaves out the alert key, even
        // when the cache holds entries.
        if (index > 0 && d.data().size() > 0) {
            List<Map<String, Object>> lv = new ArrayList<>();
            Iterator ite = d.data().iterator();
            while (ite.hasNext()) {
                Map<String, Object> innerMv = new HashMap<>();
                AlertPack pack = (AlertPack) ite.next();
                innerMv.put("time", pack.time);
                innerMv.put("level", pack.level);
                innerMv.put("title", pack.title);
                innerMv.put("message", pack.message);
                innerMv.put("object", pack.objHash);
                lv.add(innerMv);
            }
            jo.put("alert", lv);
        }
        jo.put("loop", new DecimalValue(d.loop()));
        jo.put("index", new DecimalValue(d.index()));
        jo.put("interval", ConfigureT2.getInstance().alert_sum_interval);

        arr.add(jo);
        return arr;
    }
}
