/*
 * Buffers performance counter packs in a bounded queue and writes them to Elasticsearch from one
 * background daemon thread. Callers hand packs to add, getInstance lazily creates and starts the
 * single writer, and run polls the queue, sleeping while it is empty and otherwise draining the
 * current backlog through write. write turns each numeric counter of a pack into its own document
 * in a per-day index and sends the batch as one bulk request, synchronously or asynchronously by
 * configuration, with one shared listener handling the result. main and its two helpers are
 * standalone trials that index sample documents straight into a cluster.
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

public class RealtimeCounterESWR extends Thread implements ICounterWR {
    private static RealtimeCounterESWR inst = null;
    /**
     * Bounded by es_perf_wr_queue_size; add is the producer side and only write takes packs out.
     */
    private RequestQueue<PerfCounterPack> queue;
    private boolean running = true;
    private ConfigureT2 conf;

    private RealtimeCounterESWR() {
        queue = new RequestQueue<>(ConfigureT2.getInstance().es_perf_wr_queue_size);
        conf = ConfigureT2.getInstance();
    }

    /**
     * synchronized, so concurrent first calls still create and start just one thread; as a daemon
     * it does not keep the JVM alive.
     */
    public synchronized static RealtimeCounterESWR getInstance() {
        if (inst == null) {
            inst = new RealtimeCounterESWR();
            inst.setDaemon(true);
            inst.setName("tuna-RealtimeCounterESWR");
            inst.start();
        }
        return inst;
    }

    public void run() {
        while (running) {
            // The size is a snapshot: write takes exactly k packs, and anything added meanwhile is
            // picked up on the next pass without sleeping.
            int k = queue.size();
            switch (k) {
                case 0:
                    // Sleeping only when the queue was empty keeps the loop from spinning, at the
                    // cost of up to es_wr_interval_ms delay before new packs are seen.
                    ThreadUtil.sleep(conf.es_wr_interval_ms);
                    continue;
                default:
                    write(k);
                    break;
            }
        }
    }

    @Override
    public void add(PerfCounterPack p) {
        try {
            // A false result is logged and the pack is dropped; any exception from put is
            // swallowed, so add never throws to its caller.
            boolean ok = queue.put(p);
            if (!ok) {
                Logger.println("S134", 10, "queue exceeded!!");
            }
        } catch (Exception ignored) {
        }
    }

    private void write(int k) {
        try {
            // One bulk request gathers documents from all k packs, e.g. 3 packs with 4 numeric
            // counters each give 12 index requests in a single call.
            BulkRequest bulkRequest = new BulkRequest();
            for (int i = 0; i < k; i++) {
                PerfCounterPack p = queue.get();
                Map valueMap = p.data.toMap();
                Set<String> keySet = valueMap.keySet();
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    String key = it.next();

                    Value v = (Value) valueMap.get(key);
                    // The index name comes from each pack's own time in UTC, so packs in one batch
                    // can land in different daily indices.
                    String dateUnit = DateTimeUtil.yyyymmdd_utc(p.time);
                    IndexRequest indexRequest = new IndexRequest(String.format("counter-metric-%s", dateUnit));
                    XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                    // Only values that are Numbers become documents.
                    if (v instanceof Number) {
                        // objHash is computed from the object name here; each document carries a
                        // single counter name and its value.
                        builder.field("objHash", HashUtil.hash(p.objName))
                                .field("ctime", p.time)
                                .field("counter", key)
                                .field("value", v.toJavaObject());
                        builder.endObject();
                        bulkRequest.add(indexRequest.source(builder));
                    }
                }
            }
            // Both paths hand the bulk result to the same listener; in the synchronous path a
            // thrown exception reaches the catch below, not onFailure.
            if (conf.enable_bulk_insert_counter_async) {
                ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
            } else {
                listener.onResponse(ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT));
            }
        } catch (Exception ex) {
            // An exception abandons the rest of the batch; packs already taken from the queue are
            // not put back.
            Logger.println(ex);
        }
    }

    ActionListener<BulkResponse> listener = new ActionListener<BulkResponse>() {
        public void onResponse(BulkResponse bulkResponse) {
            if (bulkResponse.hasFailures()) {
                Logger.println("ex");
            }
        }

        public void onFailure(Exception e) {
            Logger.println(e.getMessage());
        }
    };

    /**
     * Runs the two trials in sequence; they use their own client and do not touch the queue or the
     * writer thread.
     */
    public static void main(String[] args) {
        try {
            testInnerObjectUsingVo();
            testInnerObjectUsingBuilder();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    private static void testInnerObjectUsingVo() {
        try {
            RestHighLevelClient esClient = new RestHighLevelClient(RestClient.builder(
                    new HttpHost("203.0.113.10", 9200, "http"),
                    new HttpHost("203.0.113.10", 9201, "http")));
            System.out.println("start 1");

            long start = System.currentTimeMillis();
            BulkRequest bulkRequest = new BulkRequest();
            for (int i = 0; i < 1; i++) {

                Map<String, Object> map = new HashMap<>();
                map.put("objHash", new DecimalValue(123).longValue());
                map.put("ctime", System.currentTimeMillis());

                List<Object> list = new ArrayList<>();
                // Ten identical key/value maps form an array of inner objects under counter,
                // unlike the flat one-counter documents that write produces.
                for (int j = 0; j < 10; j++) {
                    Map<String, Object> nestedMap = new HashMap<>();
                    nestedMap.put("key", "S10");
                    nestedMap.put("value", 20.2);
                    list.add(nestedMap);
                }
                map.put("counter", list);
                // The angle-bracket name uses Elasticsearch date math, so {now/d} resolves on the
                // server to the current day's index.
                IndexRequest indexRequest = new IndexRequest("<counter-metric-{now/d}>").source(map);
                bulkRequest.add(indexRequest);
            }
            esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            esClient.close();

            long end = System.currentTimeMillis();
            // The elapsed time covers building the request, the bulk call and closing the client.
            System.out.println("elaspsed:" + (end - start));
        } catch (Exception ex) {
            Logger.println(ex.getMessage());
        }
    }

    private static void testInnerObjectUsingBuilder() {
        try {
            RestHighLevelClient esClient = new RestHighLevelClient(RestClient.builder(
                    new HttpHost("203.0.113.10", 9200, "http"),
                    new HttpHost("203.0.113.10", 9201, "http")));
            System.out.println("start 2");

            long start1 = System.currentTimeMillis();
            BulkRequest bulkRequest1 = new BulkRequest();
            for (int i = 0; i < 1; i++) {
                IndexRequest request = new IndexRequest("counter-metric-20190429");
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                builder.field("objHash", new DecimalValue(123).intValue())
                        .field("ctime", System.currentTimeMillis())
                        .field("counter", "s10")
                        .field("value", 200);

                builder.endObject();

                // A fixed document id means a rerun replaces the same document instead of adding
                // another.
                bulkRequest1.add(request.id("asdfasd").source(builder));
            }
            esClient.bulk(bulkRequest1, RequestOptions.DEFAULT);
            esClient.close();

            long end1 = System.currentTimeMillis();
            System.out.println("elaspsed:" + (end1 - start1));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

}
