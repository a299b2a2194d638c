/*
 * Buffers heat-map samples in a bounded queue, and a single daemon thread drains them into
 * Elasticsearch bulk requests. Callers get the writer from getInstance, which creates and starts
 * the thread on first use, and then call add. run polls the queue size and sleeps for the
 * configured interval while the queue is empty; otherwise it passes that count to write. write
 * turns each sample into one document in a daily index and sends the batch synchronously or
 * asynchronously, depending on config. Either way, the shared listener logs the failed items.
 */
package tuna.server.db.elastic;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.db.elastic.vo.HeatMapVo;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

/**
 *
 * elasitc search writerimpl using bulk action
 *
 */

public class HeatMapESWR extends Thread {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile HeatMapESWR inst = null;
    private RequestQueue<HeatMapVo> queue;
    private ConfigureT2 conf;

    /**
     * Only the first caller that finds inst null under the class lock creates, names and starts
     * the thread. The daemon flag lets the JVM exit while the thread is still running.
     */
    public static HeatMapESWR getInstance() {
        if (inst == null) {
            synchronized (HeatMapESWR.class) {
                if (inst == null) {
                    inst = new HeatMapESWR();
                    inst.setDaemon(true);
                    inst.setName("TunA-HeatMapESWR");
                    inst.start();
                }
            }
        }
        return inst;
    }

    private HeatMapESWR() {
        conf = ConfigureT2.getInstance();
        // The capacity comes from core_queue_size, and put refuses entries beyond it.
        queue = new RequestQueue<HeatMapVo>(conf.core_queue_size);
    }

    /**
     * The caller never waits: when put returns false the sample is not queued, and only a log line
     * records it.
     */
    public void add(HeatMapVo heatMapVo) {
        boolean ok  = queue.put(heatMapVo);
        if (!ok) {
            Logger.println("S144-1", 10, "queue exceeded!!");
        }
    }

    public void run() {
        // The loop ends once CoreRun.running() turns false. Exceptions are discarded so that one
        // failed pass does not end the thread.
        while (CoreRun.running()) {
            try {
                // k is a snapshot, so samples added after this read wait for the next pass.
                int k = queue.size();
                switch (k) {
                    case 0:
                        ThreadUtil.sleep(conf.es_wr_interval_ms);
                        continue;
                    default:
                        write(k);
                        break;
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Takes exactly k samples, the count run saw, and builds them into one bulk request.
     */
    private void write(int k) {
        try {
            BulkRequest bulkRequest = new BulkRequest();
            for (int i = 0; i < k; i++) {
                HeatMapVo heatMapVo = queue.get();
                // time is multiplied by 1000, so it is treated as seconds. Indices are per UTC
                // day, so samples from either side of UTC midnight go to two different indices in
                // the same bulk request.
                IndexRequest indexRequest = new IndexRequest(String.format("heatmap-info-%s", DateTimeUtil.yyyymmdd_utc(heatMapVo.time * 1000L)));
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject()
                    .field("objHash", heatMapVo.objHash)
                    .field("time", heatMapVo.time)
                    .field("value", heatMapVo.values);

                builder.endObject();
                // No id is set, so Elasticsearch assigns one, and a sample sent twice becomes two
                // documents.
                bulkRequest.add(indexRequest.source(builder));

            }
            // Skips the call when no request was built.
            if (bulkRequest.requests().size() > 0) {
                // bulkAsync returns at once and calls the listener later. The synchronous branch
                // feeds its response into the same listener, so failures are logged the same way.
                if (conf.enable_bulk_insert_xlog_async) {
                    ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
                } else {
                    listener.onResponse(ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT));
                }

            }
        } catch (Exception e) {
            // The samples were already taken from the queue, so an exception here loses the whole
            // batch.
            Logger.println(e);
        }
    }

    /**
     * onResponse logs the message of each failed item only when the response reports failures.
     * onFailure logs the failure of the whole request.
     */
    ActionListener<BulkResponse> listener = new ActionListener<BulkResponse>() {
        @Override
        public void onResponse(BulkResponse bulkResponse) {
            if (bulkResponse.hasFailures()) {
                for (BulkItemResponse bulkItemResponse : bulkResponse) {
                    if (bulkItemResponse.isFailed()) {
                        Logger.println(bulkItemResponse.getFailure().getMessage());
                    }
                }
            }
        }

        @Override
        public void onFailure(Exception e) {
            Logger.println(e.getMessage());
        }
    };

}
