/*
 * Runs as one daemon thread that trims the "server" and "e2e" heat maps, removing every time key
 * at or older than the current time minus heatmap_retain_secs, rounded with the same interval as
 * the keys. Object entries stay in place even after all their time keys are gone. Fetching a
 * metering through HeatMapMeteringManager creates it, and starts its workers, if it does not exist
 * yet.
 */
package tuna.server.counter.heatmap;

import java.util.Iterator;
import java.util.Map;

import scouter.db.elastic.vo.HeatMapBucket;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;

import tuna.server.ConfigureT2;

public class HeatMapObserver extends Thread {

    private static HeatMapObserver instance = null;
    private ConfigureT2 conf = ConfigureT2.getInstance();

    public final static synchronized HeatMapObserver getInstance() {
        if (instance == null) {
            instance = new HeatMapObserver();
            instance.setDaemon(true);
            instance.setName("HeapMapObserver");
            instance.start();
        }
        return instance;
    }

    public void run() {

        while (CoreRun.running()) {
            try {
                clearHeatMap("server");
                clearHeatMap("e2e");
                // Trimming happens once per retention period, so a key can live up to about twice
                // heatmap_retain_secs before removal.
                Thread.sleep(conf.heatmap_retain_secs * 1000);
            } catch (Exception ex) {
            }
        }
    }

    private void clearHeatMap(String key) {
        HeatMapMetering metering = HeatMapMeteringManager.getHeatMapMetering(key);

        Map<Integer, Map<Long, HeatMapBucket[]>> wasBucketMap = metering.getBucketMap();
        Iterator<Integer> it = wasBucketMap.keySet().iterator();
        while (it.hasNext()) {
            int objHash = it.next();
            Map<Long, HeatMapBucket[]> objectBucket = metering.getObjectBucketMap(objHash);
            long time = System.currentTimeMillis();
            // For example, with a 60-second retention, keys rounded from 60 s ago or earlier are
            // removed; removing through the skip list's key iterator is allowed while workers keep
            // adding.
            long removeTime = DateTimeUtil.getRoundTime(time - (conf.heatmap_retain_secs * 1000), HeatMapConstants.HEATMAP_TIME_INTERVAL);
            //get time of bucket
            Iterator<Long> bucketIt = objectBucket.keySet().iterator();
            while (bucketIt.hasNext()) {
                long bucketTime = bucketIt.next();
                if (bucketTime <= removeTime) {
                    bucketIt.remove();
                }
            }
        }
    }
}
