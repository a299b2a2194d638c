/*
 * Builds per-object latency heat maps from XLogPack and EndUserPack packs. add only enqueues; the
 * worker threads started by the constructor drain the queue and call process, which rounds the
 * pack's end time to a time key and counts the pack in a bucket chosen by its elapsed time. The
 * resulting nested map is shared: getObjectTimeBucket sums it for queries, HeatMapTask reads it to
 * write finished slots, and HeatMapObserver deletes old time keys from it. Counts are incremented
 * under the bucket's own lock because several workers can hit the same bucket.
 */
package tuna.server.counter.heatmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import scouter.db.elastic.vo.HeatMapBucket;
import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.Pack;
import scouter.lang.pack.XLogPack;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;
import scouter.util.DateUtil;
import scouter.util.IntEnumer;
import scouter.util.IntSet;
import scouter.util.RequestQueue;

import tuna.server.ConfigureT2;

@SuppressWarnings("Duplicates")
public class HeatMapMetering {

    private ConfigureT2 conf;

    /**
     * 60e3 is 60,000 ms; 60,000 / HEATMAP_ELAPSED_INTERVAL (200) = 300 = HEATMAP_BUCKET_SIZE, so
     * every elapsed value below it maps to an index from 0 to 299.
     */
    private long MAX_TIME = (long) 60e3;

    /**
     * objHash to time key to an array of HEATMAP_BUCKET_SIZE buckets; the inner maps are
     * ConcurrentSkipListMaps from createObjectBucket, so their keys iterate in ascending order.
     */
    public Map<Integer, Map<Long, HeatMapBucket[]>> objectBucketMap;

    /**
     * Producers call add to fill this queue and HeatMapWorker threads drain it; its capacity comes
     * from heatmap_metering_queue_size.
     */
    RequestQueue<Pack> queue = new RequestQueue<Pack>(ConfigureT2.getInstance().heatmap_metering_queue_size);

    public HeatMapMetering() {

        this.objectBucketMap = new ConcurrentHashMap<Integer, Map<Long, HeatMapBucket[]>>();

        conf = ConfigureT2.getInstance();

        // conf has to be assigned before this call because execute reads the worker count from it;
        // each new instance starts its own set of threads.
        execute();
    }

    public void execute() {
        HeatMapWorker worker = null;
        // With a count of zero no worker runs, so packs passed to add only fill the queue until
        // put refuses them.
        for (int i = 0; i < conf.heatmap_working_thread_count; i++) {
            worker = new HeatMapWorker();
            worker.start();
        }
    }

    // get heat map bucket of object
    public Map<Long, HeatMapBucket[]> getObjectBucketMap(int objHash) {
        return objectBucketMap.get(objHash);
    }

    // get heat map bucket of object at the given time
    public HeatMapBucket[] getObjectTimeBucket(int objHash, long time) {
        // Rounding matches process, so a raw timestamp finds the same key its packs were counted
        // under.
        long t = DateTimeUtil.getRoundTime(time, HeatMapConstants.HEATMAP_TIME_INTERVAL);
        return objectBucketMap.get(objHash).get(t);
    }

    public Map<Integer, Map<Long, HeatMapBucket[]>> getBucketMap() {
        // The live map is returned, not a copy; HeatMapObserver and HeatMapTask iterate it and
        // remove entries through it.
        return objectBucketMap;
    }

    // sum of heat map bucket of objects

    public Map<Long, HeatMapBucket[]> getObjectTimeBucket(IntSet objHash, long from, long to) {
        // Holds fresh arrays created by createBucket, so summing several objects never changes the
        // live buckets.
        Map<Long, HeatMapBucket[]> returnValue = new HashMap<Long, HeatMapBucket[]>();

        long fromTime = DateTimeUtil.getRoundTime(from, HeatMapConstants.HEATMAP_TIME_INTERVAL);
        long toTime = DateTimeUtil.getRoundTime(to, HeatMapConstants.HEATMAP_TIME_INTERVAL);

        if (conf.debug_heatmap) {
            Logger.println("==========================================================");
            Logger.println("from :" + from + " roundTime :  " + fromTime);
            Logger.println("to :" + to + " roundTime :  " + toTime);
            Logger.println("==========================================================");
        }

        IntEnumer en = objHash.values();

        while (en.hasMoreElements()) {
            int oHash = en.nextInt();

            Map<Long, HeatMapBucket[]> objectBuckets = objectBucketMap.get(oHash);

            if (objectBuckets != null) {

                if (conf.debug_heatmap) Logger.println("find heapMap bucket for object: " + oHash);
                // loop up to the latest bucket time instead of "to"
                Iterator<Long> timeIterator = objectBuckets.keySet().iterator();
                // Inner keys ascend, so the last key seen is the newest; an empty map leaves 0 and
                // the loop below makes no pass for current times.
                long bucketMaxTime = 0;
                while (timeIterator.hasNext()) {
                    bucketMaxTime = timeIterator.next();
                }

                // The scan starts one interval before fromTime and runs up to the newest key, not
                // toTime; for example fromTime 100 and keys 100, 105, 110 visit 95, 100, 105 and
                // 110, and missing keys are skipped.
                for (long time = fromTime - HeatMapConstants.HEATMAP_TIME_INTERVAL; time <= bucketMaxTime; time = time + HeatMapConstants.HEATMAP_TIME_INTERVAL) {
                    if (conf.debug_heatmap) Logger.println("find heapMap bucket for object: " + oHash + " time: " + time);
                    HeatMapBucket[] buckets = objectBuckets.get(time);
                    if (buckets != null) {
                        // summation of heat map buckets
                        HeatMapBucket[] sumBucket = returnValue.get(time);
                        if (sumBucket == null) {
                            sumBucket = createBucket(time, returnValue);
                        }

                        // Counts add index by index across objects, and the error flag of a summed
                        // bucket is set when any object's bucket at that index has it.
                        for (int i = 0; i < HeatMapConstants.HEATMAP_BUCKET_SIZE; i++) {
                            sumBucket[i].count = sumBucket[i].count + buckets[i].count;
                            if (buckets[i].error) {
                                sumBucket[i].error = true;
                            }
                        }
                    }
                }
            } else if (conf.debug_heatmap) {
                Logger.println("Can't find  heapMap bucket for object: " + oHash);
            }

        }

        if(ConfigureT2.getInstance().print_heatmap) printHeatMap(returnValue);

        return returnValue;
    }

    /**
     * Prints an index row and a count row per time key; any Exception thrown while printing is
     * caught and ignored.
     */
    private void printHeatMap(Map<Long, HeatMapBucket[]> values) {
        try {
            Iterator<Long> keys = values.keySet().iterator();

            Logger.println("---------------------------------------------------------------- HeatMap  Print --------------------------------");
            while (keys.hasNext()) {
                Long key = keys.next();
                HeatMapBucket[] buckets = values.get(key);

                StringBuilder seqBuilder = new StringBuilder();
                StringBuilder valueBuilder = new StringBuilder();
                for (int i = 0; i < buckets.length; i++) {
                    seqBuilder.append(i).append("|").append(" ");
                    valueBuilder.append(buckets[i].count).append("|").append(" ");
                }
                Logger.println(seqBuilder.toString());
                Logger.println(valueBuilder.toString());

            }
            Logger.println("-----------------------------------------------------------------------------------------------------------------");

        } catch (Exception ex) {
        }
    }

    /**
     * Deep copy: new HeatMapBucket objects receive the count and error of src, so later increments
     * on src do not show in the copy.
     */
    private HeatMapBucket[] cloneBucket(HeatMapBucket[] src) {
        HeatMapBucket[] newBucket = new HeatMapBucket[HeatMapConstants.HEATMAP_BUCKET_SIZE];
        for (int i = 0; i < HeatMapConstants.HEATMAP_BUCKET_SIZE; i++) {
            newBucket[i] = new HeatMapBucket();
        }

        for (int i = 0; i < HeatMapConstants.HEATMAP_BUCKET_SIZE; i++) {
            newBucket[i].count = src[i].count;
            newBucket[i].error = src[i].error;
        }

        return newBucket;
    }

    private void process(XLogPack pack) {

        long time = DateTimeUtil.getRoundTime(pack.endTime, HeatMapConstants.HEATMAP_TIME_INTERVAL);

        // get map bucket of object
        Map<Long, HeatMapBucket[]> objectBucket = objectBucketMap.get(pack.objHash);

        // Two workers seeing the same new object at once install one map between them.
        if (objectBucket == null) {
            createObjectBucket(pack.objHash);
            objectBucket = objectBucketMap.get(pack.objHash);
        }

        // get bucket of heat map
        HeatMapBucket bucket = getBucket(objectBucket, time, pack.elapsed);
        // Several workers may increment the same bucket at once; the lock makes each ++ count.
        synchronized (bucket) {
            bucket.count++;
        }
        // The flag is never reset here, so one failed pack marks that bucket for its whole time
        // slot.
        if (pack.error != 0) {
            bucket.error = true;
        }
    }

    /**
     * Same steps as the XLogPack version, reading elapsedTime and errorHash instead.
     */
    private void process(EndUserPack pack) {

        long time = DateTimeUtil.getRoundTime(pack.endTime, HeatMapConstants.HEATMAP_TIME_INTERVAL);

        // get map bucket of object
        Map<Long, HeatMapBucket[]> objectBucket = objectBucketMap.get(pack.objHash);

        if (objectBucket == null) {
            createObjectBucket(pack.objHash);
            objectBucket = objectBucketMap.get(pack.objHash);
        }

        // get bucket of heat map
        HeatMapBucket bucket = getBucket(objectBucket, time, pack.elapsedTime);
        synchronized (bucket) {
            bucket.count++;
        }
        if (pack.errorHash != 0) {
            bucket.error = true;
        }
    }

    public void add(Pack pack) {
        // When put returns false the pack is not counted; only the log line records the drop.
        boolean ok = this.queue.put(pack);
        if (!ok) {
            Logger.println("HeapMapMetering", 10, "queue exceeded!!");
        }
    }

    public void clear(int objHash) {
        // The next pack for this object recreates an empty map through createObjectBucket.
        objectBucketMap.remove(objHash);
    }

    private synchronized void createObjectBucket(int objHash) {
        // skip list map keeps the buckets sorted by time key
        Map<Long, HeatMapBucket[]> bucketMap = new ConcurrentSkipListMap<Long, HeatMapBucket[]>();
        objectBucketMap.putIfAbsent(objHash, bucketMap);
    }

    /**
     * Builds a zeroed array but keeps whichever array putIfAbsent left in the map, so two threads
     * creating the same slot end up counting into one array.
     */
    private HeatMapBucket[] createBucket(long time, Map<Long, HeatMapBucket[]> bucketMap) {
        HeatMapBucket[] buckets = new HeatMapBucket[HeatMapConstants.HEATMAP_BUCKET_SIZE];
        for (int i = 0; i < HeatMapConstants.HEATMAP_BUCKET_SIZE; i++) {
            buckets[i] = new HeatMapBucket();
        }
        HeatMapBucket[] present = bucketMap.putIfAbsent(time, buckets);
        return present == null ? buckets : present;
    }

    private HeatMapBucket getBucket(Map<Long, HeatMapBucket[]> bucketMap, long time, long elapsed) {
        HeatMapBucket[] buckets = bucketMap.get(time);

        if (buckets == null) {
            buckets =createBucket(time, bucketMap);
        }

        // Everything at or above 60,000 ms lands in the last bucket, index 299.
        if (elapsed >= MAX_TIME) {
            //last bucket
            return buckets[HeatMapConstants.HEATMAP_BUCKET_SIZE - 1];
        } else {
            // Integer division picks the 200 ms band: elapsed 12,345 gives 61, and 59,999 gives
            // 299.
            return buckets[(int) (elapsed / HeatMapConstants.HEATMAP_ELAPSED_INTERVAL)];
        }
    }

    //	============================================================
    //	Worker thread: it process a request object
    class HeatMapWorker extends Thread {
        HeatMapWorker() {
            this.setName("HeatMapWorker thread");
        }

        public void run() {
            // Packs of any other type are taken off the queue and ignored.
            while (CoreRun.running()) {
                Pack pack = queue.get();

                if (pack instanceof XLogPack) {
                    process((XLogPack) pack);
                } else if (pack instanceof EndUserPack) {
                    process((EndUserPack) pack);
                }
            }
        }
    }

    /**
     * Standalone demo: the first map shows that skip-list keys print sorted (1, 2, 3) even though
     * 3 was put before 2.
     */
    public static void main(String[] args) throws InterruptedException {
        Map<Long, Object> testMap = new ConcurrentSkipListMap<Long, Object>();
        testMap.put(1L, 1223);
        testMap.put(3L, 123);
        testMap.put(2L, 22);

        Iterator<Long> it = testMap.keySet().iterator();
        while (it.hasNext()) {
            System.out.println("key:" + it.next());
        }
        // The constructor starts the workers, so the 30 packs, alternating between objects 123 and
        // 456 every 500 ms, are counted asynchronously.
        HeatMapMetering metering = new HeatMapMetering();
        for (int i = 0; i < 30; i++) {
            XLogPack pack = new XLogPack();
            if (i % 2 == 0) {
                pack.objHash = 123;
            } else {
                pack.objHash = 456;
            }
            pack.endTime = System.currentTimeMillis();
            pack.elapsed = (int) (Math.random() * 10000);
            metering.add(pack);
            Thread.sleep(500);
        }

        IntSet set = new IntSet();
        set.add(123);
        set.add(456);

        Map<Long, HeatMapBucket[]> map = metering.getObjectTimeBucket(set, System.currentTimeMillis(), System.currentTimeMillis() + 5000);
        Iterator<Long> keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Long time = keys.next();
            // The demo treats each time key as seconds when turning it into milliseconds for
            // formatting.
            long timeMills = TimeUnit.SECONDS.toMillis(time);
            System.out.println("------- time : " + DateUtil.format(timeMills, "yyyy-MM-dd HH:mm:ss") + "  --------------");
            HeatMapBucket[] buckets = map.get(time);
            int sum = 0;
            for (int i = 0; i < buckets.length; i++) {
                if (buckets[i].count > 0) {
                    sum = sum + buckets[i].count;
                    System.out.print("bucket:" + i);
                    System.out.println("   count:" + buckets[i].count);
                }
            }
            System.out.println("total :" + sum);
        }

        metering.printHeatMap(map);
    }
}
