/*
 * Queues lists of VisitorVo and indexes them into Elasticsearch in bulk from a background thread.
 * Callers pass lists to add on the singleton from getInstance. The thread polls the bounded queue
 * while CoreRun reports running, sleeps when it is empty, and otherwise drains the number of lists
 * it counted into one bulk request. That request is sent asynchronously, and listener logs
 * per-item and whole-request failures.
 */
package tuna.server.db.elastic;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.db.elastic.vo.VisitorVo;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class VisitorESWR extends Thread {

    private RequestQueue<List<VisitorVo>> queue;
    private static VisitorESWR inst = null;
    private ConfigureT2 conf;

    /**
     * Synchronized so only one instance and one thread are created; the thread is a daemon and
     * starts on the first call.
     */
    public synchronized static VisitorESWR getInstance() {
        if (inst == null) {
            inst = new VisitorESWR();
            inst.setDaemon(true);
            inst.setName("visitor-eswr-thread");
            inst.start();
        }
        return inst;
    }

    private VisitorESWR() {
        this.conf = ConfigureT2.getInstance();
        // Queue capacity comes from visitor_queue_size in ConfigureT2.
        this.queue = new RequestQueue<>(conf.visitor_queue_size);
    }

    public void add(List<VisitorVo> voList) {
        try {
            // A false return means the queue was full; the list is dropped after a log line.
            boolean ok = queue.put(voList);
            if (ok == false) {
                //queue full
                Logger.println("S280", 10, "queue exceeded!!");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void run() {
        try {
            // The loop runs only while CoreRun reports running. An exception in a write pass is
            // logged, and the loop goes on.
            while (CoreRun.running()) {
                // k is read once per pass, so lists added while write runs wait for the next pass.
                int k = queue.size();
                switch (k) {
                    case 0:
                        ThreadUtil.sleep(conf.es_wr_interval_ms);
                        continue;
                    default:
                        try {
                            write(k);
                        } catch (Exception e) {
                            Logger.println(e.getMessage());
                        }
                }

            }
        } catch (Exception e) {
            Logger.println(e.getMessage());
        }
    }

    private void write(int k) throws IOException {
        try {
            BulkRequest bulkRequest = new BulkRequest();
            for (int i = 0; i < k; i++) {
                List<VisitorVo> visitorVoList = queue.get();
                for (VisitorVo visitorVo : visitorVoList) {

                    // The id joins objHash, time and div. Re-sending the same triple overwrites the
                    // document instead of duplicating it.
                    String id = visitorVo.objHash + ":" + visitorVo.time + ":" + visitorVo.div;

                    // Index name is visitor- plus the UTC yyyymmdd date of the record time, so
                    // records are split by UTC day.
                    IndexRequest indexRequest = new IndexRequest(String.format("visitor-%s", DateTimeUtil.yyyymmdd_utc(visitorVo.time))).id(id);
                    XContentBuilder builder = XContentFactory.jsonBuilder()
                            .startObject()
                            .field("objHash", visitorVo.objHash)
                            .field("time", visitorVo.time)
                            .field("count", visitorVo.count)
                            .field("div", visitorVo.div);

                    builder.endObject();

                    bulkRequest.add(indexRequest.source(builder));
                }
            }

            // bulkAsync returns at once, so the loop may start the next pass before this bulk's
            // response reaches listener.
            ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
        } catch (Exception e) {
            throw e;
        }
    }



    /**
     * One listener is shared by every bulk call; it logs the message of each failed item, and the
     * exception message when the whole request fails.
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
