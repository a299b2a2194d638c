/*
 * Queues performance-counter packs, and a daemon thread turns them into per-counter Elasticsearch
 * documents in daily counter-5m-metric indices. getInstance starts the thread once and add
 * enqueues packs. run polls the queue size, sleeps while the queue is empty, and otherwise passes
 * the count to write. write flattens each pack's data map into one document per counter whose
 * value is a Number and sends them as one bulk request, asynchronously or synchronously depending
 * on config. main and its two helpers are standalone checks: they send a nested-list document and
 * a flat document to a fixed cluster and print the elapsed time.
 */
package tuna.server.db.elastic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.lang.pack.PerfCounterPack;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.Value;
import scouter.server.Logger;
import scouter.util.DateTimeUtil;
import scouter.util.HashUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

/**
 *
 * elasitc search counter writerImpl using bulk action
 *
 */

public class RealtimeCounter5mESWR extends Thread implements ICounterWR {

    /**
     * Guarded by the synchronized getInstance rather than by volatile.
     */
    private static RealtimeCounter5mESWR inst = null;
    private RequestQueue<PerfCounterPack> queue;
    /**
     * The loop in run continues while this is true; it starts as true.
     */
    private boolean running = true;

    private ConfigureT2 conf;

    private RealtimeCounter5mESWR() {
        // The capacity is es_perf_wr_queue_size, and put refuses entries beyond it.
        queue = new RequestQueue<PerfCounterPack>(ConfigureT2.getInstance().es_perf_wr_queue_size);
        conf = ConfigureT2.getInstance();
    }

    /**
     * The whole method holds the class lock, so only the first call creates, names and starts the
     * thread. Every later call also takes the lock before returning inst.
     */
    public synchronized static RealtimeCounter5mESWR getInstance() {
        if (inst == null) {
            inst = new RealtimeCounter5mESWR();
            inst.setDaemon(true);
            inst.setName("tuna-RealtimeCounter5mESWR");
            inst.start();
        }
        return inst;
    }

    public void run() {
        // Nothing here catches exceptions; the thread relies on write catching its own.
        while (running) {
            int k = queue.size();
            switch (k) {
                case 0:
                    // Sleeping only when the queue is empty lets a busy queue be drained
                    // back-to-back.
                    ThreadUtil.sleep(conf.es_wr_interval_ms);
                    continue;
                default:
                    write(k);
                    break;
            }
        }
    }

    /**
     * When the queue is full the pack is not queued and a log line records it. Exceptions from put
     * are discarded.
     */
    public void add(PerfCounterPack p) {
        try {
            boolean ok  = queue.put(p);
            if (!ok) {
                Logger.println("S134", 10, "queue exceeded!!");
            }
        } catch (Exception e) {}
    }

    /**
     * Takes exactly k packs, the size run saw, so packs added later wait for the next pass.
     */
    private void write(int k) {
        try {
            BulkRequest bulkRequest = new BulkRequest();
            for (int i = 0; i < k; i++) {

                PerfCounterPack p = queue.get();
                // Each map key is a counter name, and each value is that counter's reading.
                Map valueMap = p.data.toMap();

                Set<String> keySet = valueMap.keySet();
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Value v = (Value) valueMap.get(key);
                    // p.time is used as milliseconds, and each document goes to the index for its
                    // pack's UTC day.
                    String dateUnit = DateTimeUtil.yyyymmdd_utc(p.time);
                    IndexRequest indexRequest = new IndexRequest(String.format("counter-5m-metric-%s", dateUnit));
                    XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                    // Only Number values become documents.
                    if (v instanceof Number) {
                        // objHash is the hash of the object name. For example, a pack holding
                        // three counters that pass the check yields three documents that share
                        // objHash and ctime and differ in counter and value.
                        builder.field("objHash", HashUtil.hash(p.objName)).field("ctime", p.time).field("counter", key).field("value", v.toJavaObject());

                        builder.endObject();
                        bulkRequest.add(indexRequest.source(builder));
                    }

                }
            }
            // The flag picks a call that returns at once and reports to the listener later, or a
            // blocking call whose response is passed to the same listener.
            if(conf.enable_bulk_insert_counter_async) {
                ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
            } else {
                listener.onResponse(ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT));
            }

        } catch (Exception ex) {
            Logger.println(ex);
        }
    }

    /**
     * On item failures it logs only a fixed marker, with no per-item detail. A whole-request
     * failure logs the exception message.
     */
    ActionListener<BulkResponse> listener = new ActionListener<BulkResponse>() {
        @Override
        public void onResponse(BulkResponse bulkResponse) {
            if(bulkResponse.hasFailures()) {
                //TODO
                Logger.println("ex");
            }

        }

        @Override
        public void onFailure(Exception e) {
            Logger.println(e.getMessage());

        }
    };

    /**
     * Each helper catches its own exceptions, so the second check runs even when the first one
     * fails.
     */
    public static void main(String[] args) {
        try {
            testInnerObjectUsingVo();
            testInnerObjectUsingBuilder();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Builds the document from a Map: a long objHash, ctime, and a counter field holding a list of
     * ten identical key/value maps. The client is closed after the single bulk call.
     */
    private static void testInnerObjectUsingVo() {
        try {
            RestHighLevelClient esClient = new RestHighLevelClient(RestClient.builder(
                    new HttpHost("10.81.208.58", 9200, "http"),
                    new HttpHost("10.81.208.58", 9201, "http")));


            System.out.println("start 1");
            long start = System.currentTimeMillis();
            BulkRequest bulkRequest = new BulkRequest();
            for(int i=0;i<1;i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("objHash", new DecimalValue(123L).longValue());
                map.put("ctime", System.currentTimeMillis());

                List<Object> list = new ArrayList<>();
                for(int j=0;j<10;j++) {
                    Map<String, Object> nestedMap = new HashMap<String, Object>();
                    nestedMap.put("key", "S10");
                    nestedMap.put("value", 20.2d);
                    list.add(nestedMap);

                }
                map.put("counter", list);

                // The angle-bracketed name uses Elasticsearch date math, so it resolves to an
                // index named for the current UTC day.
                IndexRequest indexRequest = new IndexRequest("<counter-metric-{now/d}>").source(map);

                bulkRequest.add(indexRequest);
            }
            esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            esClient.close();
            long end = System.currentTimeMillis();
            // The timing covers building the request, the bulk call and closing the client, but
            // not creating the client.
            System.out.println("elaspsed:" + (end-start));
        } catch (Exception ex) {
            Logger.println(ex.getMessage());
        }
    }

    /**
     * Sends one flat document with objHash, ctime, counter and value fields, using builder calls
     * instead of a Map.
     */
    private static void testInnerObjectUsingBuilder() {
        try {
            RestHighLevelClient esClient = new RestHighLevelClient(RestClient.builder(
                    new HttpHost("10.81.208.58", 9200, "http"),
                    new HttpHost("10.81.208.58", 9201, "http")));


            System.out.println("start 2");
            long start = System.currentTimeMillis();
            BulkRequest bulkRequest1 = new BulkRequest();
            for(int i=0;i<1;i++) {
                IndexRequest request = new IndexRequest("counter-metric-20190429");
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.startObject();
                builder.field("objHash", new DecimalValue(123L).intValue())
                        .field("ctime", System.currentTimeMillis())
                        .field("counter", "s10")
                        .field("value", 200);
                builder.endObject();
                // The id is fixed, so every run overwrites the same document instead of adding a
                // new one.
                bulkRequest1.add(request.id("asdfasd").source(builder));
            }
            esClient.bulk(bulkRequest1, RequestOptions.DEFAULT);
            esClient.close();
            long end = System.currentTimeMillis();
            System.out.println("elaspsed:" + (end-start));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }


}
