/*
 * Queues status packs and indexes them into Elasticsearch from one background daemon thread, in
 * the same poll-and-drain pattern as the counter writer: add enqueues, run sleeps while the queue
 * is empty, and write drains the counted backlog. Each map entry of a pack becomes its own
 * document, and every batch goes out asynchronously to a listener that logs each failed item.
 */
package tuna.server.db.elastic;

import java.util.Enumeration;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.inject.Singleton;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.lang.pack.StatusPack;
import scouter.lang.value.MapValue;
import scouter.server.Logger;
import scouter.util.DateTimeUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class StatusESWR extends Thread implements IStatusWR {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed thread
     * to other callers.
     */
    private static volatile StatusESWR inst;
    private boolean running = true;
    private RequestQueue<StatusPack> queue;
    private ConfigureT2 conf;

    public static StatusESWR getInstance() {
        if (inst == null) {
            synchronized (Singleton.class) {
                if (inst == null) {
                    inst = new StatusESWR();
                    inst.setDaemon(true);
                    inst.setName("TunA-StatusESWR");
                    inst.start();
                }
            }
        }
        return inst;
    }

    @Override
    public void add(StatusPack pack) {
        // A false result is logged and the pack is dropped; exceptions from put are not caught
        // here.
        boolean ok = queue.put(pack);
        if (!ok) {
            Logger.println("S136", 10, "queue exceeded!!");
        }
    }

    private StatusESWR() {
        conf = ConfigureT2.getInstance();
        queue = new RequestQueue<>(conf.es_max_queue_size);
    }

    public void run() {
        while (running) {
            // Snapshot size; write takes exactly this many packs, leaving later arrivals for the
            // next pass.
            int k = queue.size();
            switch (k) {
                case 0:
                    ThreadUtil.sleep(conf.es_wr_interval_ms);
                    continue;
                default:
                    write(k);
                    break;
            }
        }
    }

    private void write(int size) {
        try {
            BulkRequest bulkRequest = new BulkRequest();

            for (int i = 0; i < size; i++) {
                StatusPack p = queue.get();
                MapValue value = p.data;
                // Each key yields one document, e.g. a pack with 5 entries adds 5 index requests
                // sharing ctime, objType, objHash and key but differing in k and v.
                Enumeration<String> it = value.keys();

                while (it.hasMoreElements()) {
                    String key = it.nextElement();

                    Object obj = value.get(key).toJavaObject();
                    // The daily index is chosen from the pack's own time in UTC.
                    IndexRequest indexRequest = new IndexRequest(String.format("status-%s", DateTimeUtil.yyyymmdd_utc(p.time)));
                    XContentBuilder builder = XContentFactory.jsonBuilder().startObject()
                            .field("ctime", p.time)
                            .field("objType", p.objType)
                            .field("objHash", p.objHash)
                            .field("key", p.key)
                            .field("k", key)
                            .field("v", obj)
                            .endObject();

                    bulkRequest.add(indexRequest.source(builder));
                }
            }

            // Always asynchronous, so write returns before the server answers and the next batch
            // may be sent while this one is in flight.
            ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            // An exception abandons the rest of the batch; packs already taken from the queue are
            // not put back.
            Logger.println(e);
        }
    }

    ActionListener<BulkResponse> listener = new ActionListener<BulkResponse>() {
        public void onResponse(BulkResponse bulkResponse) {
            if (bulkResponse.hasFailures()) {
                // Iterating the response yields one item per document, so each failed document's
                // message is logged separately.
                for (BulkItemResponse bulkItemResponse : bulkResponse) {
                    if (bulkItemResponse.isFailed()) {
                        Logger.println(bulkItemResponse.getFailure().getMessage());
                    }
                }
            }
        }

        public void onFailure(Exception e) {
            Logger.println(e.getMessage());
        }
    };
}
