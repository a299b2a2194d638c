/*
 * Builds dashboard data for the requested objects, with the request type choosing what is
 * returned. D01 and D02 go through every known agent and keep the requested ones of the host or
 * javaee family. Each of those gives one row with its hash, address, name, status and some cached
 * counters. D04 returns error and warning alert counts for the requested objects, and D07 returns
 * their recent alerts, each as one object. An unknown request type returns an empty array.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.lang.value.Value;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.model.ApiServerConstants;
import scouter.server.http.processor.ApiProcessor;
import scouter.util.IntSet;

import tuna.server.ConfigureT2;
import tuna.server.manager.AgentManagerProxy;

public class DashboardProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) throws IOException {
        JSONArray arr = new JSONArray();
        Enumeration<ObjectPack> en = AgentManager.getObjPacks();

        // The request type is switched on as a String, so a null type throws NullPointerException.
        switch(apVo.getReqType()) {
            case "D01" :
                // host objects
                while( en.hasMoreElements() ){
                    ObjectPack objPack = en.nextElement();
                    // Keeps only the requested host objects; order follows the agent
                    // enumeration, not the request.
                    if (Arrays.stream(apVo.getObjHash()).anyMatch(i -> i == objPack.objHash) && AgentManagerProxy.getFamily(objPack) == ApiServerConstants.FAMILY_HOST) {
                        JSONObject jo = new JSONObject();
                        jo.put("24S", objPack.objHash);
                        jo.put("21S", objPack.address);
                        jo.put("22S", objPack.objName);

                        // A missing cache entry puts null into the row for that counter.
                        CounterKey ck = new CounterKey(objPack.objHash, "55S", apVo.getTimeType());
                        jo.put("55S", CounterCache.get(ck));

                        ck = new CounterKey(objPack.objHash, "56S", apVo.getTimeType());
                        jo.put("56S", CounterCache.get(ck));

                        jo.put("18S", AgentManagerProxy.getStatus(objPack));
                        arr.add(jo);
                    }
                }

                break;
            case "D02" :
                    // JavaEE objects
                    while( en.hasMoreElements() ){
                        ObjectPack objPack = en.nextElement();
                        // Same filter for javaee objects. A counter missing from the cache is
                        // written as null.
                        if (Arrays.stream(apVo.getObjHash()).anyMatch(i -> i == objPack.objHash) && AgentManagerProxy.getFamily(objPack) == ApiServerConstants.FAMILY_JAVAEE) {
                            JSONObject jo = new JSONObject();
                            jo.put("24S", objPack.objHash);
                            jo.put("21S", objPack.address);
                            jo.put("22S", objPack.objName);

                            CounterKey ck = new CounterKey(objPack.objHash, "12S", apVo.getTimeType());
                            jo.put("12S", CounterCache.get(ck));

                            ck = new CounterKey(objPack.objHash, "07T", apVo.getTimeType());
                            jo.put("07T", CounterCache.get(ck));

                            /* sum of the first three entries of the 53T list */
                            ck = new CounterKey(objPack.objHash, "53T", apVo.getTimeType());
                            ListValue listVal;

                            // 53T is cached as a list and must hold at least three entries. A
                            // missing entry is written as 0, unlike the other counters, which are
                            // written as null.
                            Value val = CounterCache.get(ck);
                            if(val != null) {
                                listVal = (ListValue) val;
                                // Each entry is read with getInt, so the sum is an int; entries 2,
                                // 5 and 1 give 8.
                                jo.put("53T", listVal.getInt(0) + listVal.getInt(1) + listVal.getInt(2));
                            } else {
                                jo.put("53T", 0);
                            }
                            jo.put("18S", AgentManagerProxy.getStatus(objPack));
                            arr.add(jo);
                        }
                    }

                break;

            case "D04" :
            	// Unlike D01 and D02, the D04 and D07 cases pass all requested hashes to
            	// AgentManagerProxy without checking that the agents exist or what family they
            	// are.
            	int[] objHash = apVo.getObjHash();
            	IntSet hashSet = new IntSet();
            	for (int i = 0; i < objHash.length ; i++) {
					hashSet.add(objHash[i]);
				}
            	MapValue alertCount = AgentManagerProxy.getAlertCount(hashSet);
            	JSONObject jo = new JSONObject();
            	// The err and warn counts are copied as returned in the MapValue, alongside the
            	// configured summary interval.
            	jo.put("err", alertCount.get("err"));
            	jo.put("warn", alertCount.get("warn"));
            	jo.put("interval", ConfigureT2.getInstance().alert_sum_interval);
            	arr.add(jo);
                break;

            case "D07" :
                int[] objHash07 = apVo.getObjHash();
                IntSet hashSet07 = new IntSet();

                JSONObject jo07 = new JSONObject();
                for (int i = 0; i < objHash07.length ; i++) {
                    hashSet07.add(objHash07[i]);
                }

                // Rows keep the order of the returned list, and each alert becomes a map with the
                // same five fields used by AlertProcessorImpl.
                List<AlertPack> alertList = AgentManagerProxy.getRecentAlertInfo(hashSet07);

                List<Map<String, Object>> lv = new ArrayList<>();
                for (AlertPack ap : alertList) {
                    Map<String, Object> innerMv = new HashMap<>();
                    innerMv.put("time", ap.time);
                    innerMv.put("level", ap.level);
                    innerMv.put("title", ap.title);
                    innerMv.put("message", ap.message);
                    innerMv.put("object", ap.objHash);
                    lv.add(innerMv);
                }
                jo07.put("alert", lv);
                arr.add(jo07);
            }

        return arr;
    }

    /**
     * Maps linux and windows to host and every other type, tomcat included, to javaee.
     */
    private String getFamily(String objType) {
        switch(objType) {
        case "linux": 
        case "windows":
            return "host";
        case "tomcat":
            return "javaee";
        default :
            return "javaee";
        }
    }
}
