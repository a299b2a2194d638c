/*
 * Reads one counter for every requested agent whose family matches the counter's family, then can
 * append aggregate rows. The first requested counter name is looked up in CounterKeyManager's map
 * to get a family name, which is turned into a family byte. Each matching object gives a row with
 * its hash under 24S and its cached value under the counter name. The agg parameter then picks
 * putAvg, putSum or putAll, which append an AVG object, a SUM object or one object holding both to
 * the same array. A counter with no mapping gives an empty array.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import scouter.lang.CounterKey;
import scouter.lang.pack.ObjectPack;
import scouter.lang.value.NumberValue;
import scouter.lang.value.Value;
import scouter.server.core.AgentManager;
import scouter.server.core.cache.CounterCache;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.model.ApiServerConstants;
import scouter.server.http.processor.ApiProcessor;

import tuna.server.manager.AgentManagerProxy;
import tuna.server.manager.CounterKeyManager;

public class CustomDashboardProcessorImpl implements ApiProcessor {

    @Override
    public JSONArray process(ApiRequestVo apVo) throws IOException {
        JSONArray arr = new JSONArray();

        AgentManager.getObjPacks();

        // A mapping must exist and be non-null, and only the first counter name decides the target
        // family.
        if (CounterKeyManager.getInstance().getCounterKeyMap().containsKey(apVo.getCounter()[0]) && CounterKeyManager.getInstance().getCounterKeyMap().get(apVo.getCounter()[0])!=null)  {
            String target = CounterKeyManager.getInstance().getCounterKeyMap().get(apVo.getCounter()[0]);

            // object family the counter belongs to; 0 matches no family
            byte targetByte = 0;
            switch (target) {
                case "javaee":
                    targetByte = ApiServerConstants.FAMILY_JAVAEE;
                    break;
                case "host":
                    targetByte = ApiServerConstants.FAMILY_HOST;
                    break;
                case "httpd":
                    targetByte = 3;
                    break;
            }

            for (int i = 0; i < apVo.getObjHash().length; i++) {
                ObjectPack objectPack = AgentManager.getAgent(apVo.getObjHash()[i]);
                if(objectPack != null) {
                    byte objectFamily = AgentManagerProxy.getFamily(objectPack);

                    if(targetByte == objectFamily) {
                        // jo 에 put 하는 과정
                        JSONObject jo = new JSONObject();
                        jo.put("24S", apVo.getObjHash()[i]);

                        // Only the first counter is read per row, so for any further counter names
                        // in the request the aggregate helpers find no value and report 0.
                        CounterKey ck = new CounterKey(apVo.getObjHash()[i], apVo.getCounter()[0], apVo.getTimeType());
                        Value val = CounterCache.get(ck);
                        // A cache miss stores null, and the aggregate helpers skip it without
                        // counting it.
                        jo.put(apVo.getCounter()[0], val);
                        arr.add(jo);
                    }
                }
            }

            // Aggregation runs only for an agg of exactly avg, sum, sum,avg or avg,sum; any other
            // value leaves the rows without aggregates.
            if (apVo.getParam() != null && apVo.getParam().containsKey("agg")) {
                String agg = apVo.getParam().get("agg").toString();

                switch (agg) {
                    case "avg":
                        arr = putAvg(arr, apVo.getCounter());
                        break;
                    case "sum":
                        arr = putSum(arr, apVo.getCounter());
                        break;
                    case "sum,avg":
                    case "avg,sum":
                        arr = putAll(arr, apVo.getCounter());
                        break;
                }
            }
        }

        return arr;
    }

    private static double round (double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // new BigDecimal(double) uses the exact binary value, so 1.005, stored slightly below
        // itself, rounds half-up to 1.0 at two places.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

    /**
     * Averages each counter over the rows that hold a non-null value and appends {AVG: {counter:
     * avg}} to the same array, which it also returns. Values 3 and 4 with one missing give count 2
     * and 3.5. Each value must be a NumberValue for the cast to succeed.
     */
    private static JSONArray putAvg(JSONArray arr, String[] counterKeyArr) {
        JSONObject jo = new JSONObject();
        double[] sum = new double[counterKeyArr.length];
        double[] avg = new double[counterKeyArr.length];
        int[] count = new int[counterKeyArr.length];

        for (int i = 0; i < counterKeyArr.length; i++) {    // 초기화
            sum[i] = 0;
            avg[i] = 0;
            count[i] = 0;
        }

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = (JSONObject) arr.get(i);

            for (int j = 0; j < counterKeyArr.length; j++) {
                if(o.get(counterKeyArr[j]) != null) {
                    count[j]++;
                    sum[j] += ((NumberValue) o.get(counterKeyArr[j])).doubleValue();
                }
            }
        }

        JSONObject innerJo = new JSONObject();
        for (int i = 0; i < counterKeyArr.length; i++) {
            // A zero sum also gives 0.0, the same result the division would produce.
            if(sum[i]!=0 && count[i]!=0) {
                avg[i] = round(sum[i] / count[i],2);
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
     * Sums each counter over the non-null rows, rounds the total to two places and appends {SUM:
     * {counter: sum}}. A counter with no values gets 0.0.
     */
    private static JSONArray putSum(JSONArray arr, String[] counterKeyArr) {
        JSONObject jo = new JSONObject();
        double[] sum = new double[counterKeyArr.length];

        for (int i = 0; i < counterKeyArr.length; i++) {    // 초기화
            sum[i] = 0;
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
        for (int i = 0; i < counterKeyArr.length; i++) {
            innerJo.put(counterKeyArr[i], round(sum[i],2));
        }
        jo.put("SUM", innerJo);
        arr.add(jo);

        return arr;
    }

    /**
     * Does the work of putAvg and putSum in one pass over the rows and appends a single object
     * holding both the AVG and SUM maps, with the same rounding as those methods.
     */
    private static JSONArray putAll(JSONArray arr, String[] counterKeyArr) {
        JSONObject jo = new JSONObject();
        double[] sum = new double[counterKeyArr.length];
        double[] avg = new double[counterKeyArr.length];
        int[] count = new int[counterKeyArr.length];

        for (int i = 0; i < counterKeyArr.length; i++) {    // 초기화
            sum[i] = 0;
            avg[i] = 0;
            count[i] = 0;
        }

        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = (JSONObject) arr.get(i);

            for (int j = 0; j < counterKeyArr.length; j++) {
                if(o.get(counterKeyArr[j]) != null) {
                    count[j]++;
                    sum[j] += ((NumberValue) o.get(counterKeyArr[j])).doubleValue();
                }
            }
        }

        JSONObject innerJo = new JSONObject();
        JSONObject innerJo2 = new JSONObject();
        for (int i = 0; i < counterKeyArr.length; i++) {
            // Either a zero sum or a zero count gives an average of 0.0, which keeps count 0 out
            // of the division.
            if(sum[i]==0 || count[i] ==0) {
                avg[i]=0.0;
            } else {
                avg[i] = round(sum[i] / count[i], 2);
            }
            innerJo.put(counterKeyArr[i], avg[i]);
            innerJo2.put(counterKeyArr[i], round(sum[i], 2));
        }

        jo.put("AVG", innerJo);
        jo.put("SUM", innerJo2);
        arr.add(jo);

        return arr;
    }
}
