/*
 * Runs as one daemon thread that, every 5 seconds while write_heatmap_db is on, passes finished
 * heat-map time slots of the "server" and "e2e" meterings to HeatMapESWR as HeatMapVo records. A
 * slot counts as finished once its key is older than the current rounded slot. lastWriteTime
 * remembers the newest slot written per object, so each slot is sent at most once even though the
 * in-memory buckets remain until HeatMapObserver removes them. Exceptions from one round are
 * logged and the loop continues.
 */
package tuna.server.counter.heatmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import scouter.db.elastic.vo.HeatMapBucket;
import scouter.db.elastic.vo.HeatMapVo;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;

import tuna.server.ConfigureT2;
import tuna.server.db.elastic.HeatMapESWR;

public class HeatMapTask extends Thread {

    private static HeatMapTask instance = null;
    private ConfigureT2 conf = ConfigureT2.getInstance();

    /**
     * Keyed by objHash; it is touched only from run on this thread, so a plain HashMap is used,
     * and it is kept across rounds.
     */
    private Map<Integer, Long> lastWriteTime = new HashMap<Integer, Long>();

    public final static synchronized HeatMapTask getInstance() {
        if (instance == null) {
            instance = new HeatMapTask();
            instance.setDaemon(true);
            instance.setName("HeapMapObserver");
            instance.start();
        }
        return instance;
    }

    public void run() {

        while (CoreRun.running()) {
            try {
                if (conf.write_heatmap_db) {
                    writeHeatMap("server");
                    writeHeatMap("e2e");
                }
                // Fixed 5-second pause; a slot is written on the first round after it becomes
                // complete.
                Thread.sleep(1000 * 5);
            } catch (Exception ex) {
                Logger.println(ex);
            }
        }
    }

    private void writeHeatMap(String key) {
        HeatMapMetering metering = HeatMapMeteringManager.getHeatMapMetering(key);

        Map<Integer, Map<Long, HeatMapBucket[]>> wasBucketMap = metering.getBucketMap();
        Iterator<Integer> it = wasBucketMap.keySet().iterator();
        while (it.hasNext()) {
            int objHash = it.next();
            Map<Long, HeatMapBucket[]> objectBucket = metering.getObjectBucketMap(objHash);
            long time = System.currentTimeMillis();
            // Buckets before the current time slot are complete.
            long currentSlotTime = DateTimeUtil.getRoundTime(time, HeatMapConstants.HEATMAP_TIME_INTERVAL);
            //get time of bucket
            Iterator<Long> bucketIt = objectBucket.keySet().iterator();
            long bucketTime = 0;
            Long lastTime = lastWriteTime.get(objHash);
            while (bucketIt.hasNext()) {
                bucketTime = bucketIt.next();
                // Each complete bucket newer than the object's last written one is written once.
                if (bucketTime < currentSlotTime && (lastTime == null || bucketTime > lastTime)) {
                    HeatMapVo vo = new HeatMapVo();
                    vo.objHash = objHash;
                    vo.time = bucketTime;
                    // Only the first HEATMAP_ELAPSED_COUNT (50) bands are written: 50 × 200 ms
                    // covers elapsed 0 to 9,999 ms, matching HEATMAP_ELAPSED_MAX, and error flags
                    // are not included.
                    long[] values = new long[HeatMapConstants.HEATMAP_ELAPSED_COUNT];
                    HeatMapBucket[] buckets = objectBucket.get(bucketTime);
                    for (int i = 0; i < HeatMapConstants.HEATMAP_ELAPSED_COUNT; i++) {
                        values[i] = buckets[i].count;
                    }
                    vo.values = values;
                    HeatMapESWR.getInstance().add(vo);
                    // Keys ascend, so after the loop this holds the newest slot written and older
                    // slots are never sent again.
                    lastWriteTime.put(objHash, bucketTime);
                }
            }
        }
    }

}
