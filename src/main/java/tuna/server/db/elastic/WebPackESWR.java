/*
 * Queues WebPack objects and indexes them into daily httpd- indices in Elasticsearch from a
 * background thread. The singleton thread from getInstance sleeps while the queue is empty and
 * otherwise passes the current queue size to write. write builds one bulk request from that many
 * packs and sends it asynchronously, and listener logs failures.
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

import scouter.lang.pack.WebPack;
import scouter.server.Logger;
import scouter.util.DateTimeUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class WebPackESWR extends Thread implements IWebPackWR {

    private static WebPackESWR inst;

    private RequestQueue<WebPack> queue;
    private ConfigureT2 conf;
    /**
     * Loop flag for run; the shown code only ever sets it to true.
     */
    private boolean running;


    public synchronized static WebPackESWR getInstance() {
        if (inst == null) {
            inst = new WebPackESWR();
            inst.setDaemon(true);
            inst.setName("tuna-WebPackESWR");
            inst.start();
        }
        return inst;
    }

    private WebPackESWR() {
        conf = ConfigureT2.getInstance();
        running = true;
        // Queue capacity comes from httpd_queue_size in ConfigureT2.
        this.queue = new RequestQueue<>(conf.httpd_queue_size);
    }

    /**
     * Of the arguments only pack is queued; time, uuid, elapsed and data are not used here. A full
     * queue drops the pack after a log line.
     */
    public void add(long time, String uuid, int elapsed, byte[] data, WebPack pack) {
        boolean ok = queue.put(pack);
        if (ok == false) {
            //queue full
            Logger.println("S300", 10, "httpd queue exceeded!");
        }
    }


    public void run() {

        try {
            // write catches its own exceptions, so a failed pass does not end these loops.
            while (running) {
                while (running) {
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
        } catch (Exception e) {}
    }

    /**
     * Only size packs are taken per pass, one bulk request per call. Exceptions are logged; packs
     * already taken from the queue are lost on failure.
     */
    private void write(int size) {
        try {
            BulkRequest bulkRequest = new BulkRequest();
            for (int i = 0; i < size; i++) {
                WebPack p = queue.get();

                // No document id is set, so Elasticsearch generates one and a pack sent twice is
                // stored twice. The date part is the UTC day of p.time.
                IndexRequest indexRequest = new IndexRequest(String.format("httpd-%s", DateTimeUtil.yyyymmdd_utc(p.time)));
                // ctime and tunaUUID store the pack's time and uuid under different field names.
                XContentBuilder builder = XContentFactory.jsonBuilder()
                        .startObject()
                        .field("ctime", p.time)
                        .field("serviceHash", p.serviceHash)
                        .field("objHash", p.objHash)
                        .field("objName", p.objName)
                        .field("tunaUUID", p.uuid)
                        .field("startTime", p.startTime)
                        .field("endTime", p.endTime)
                        .field("userIp", p.userIp)
                        .field("status", p.status);
                builder.endObject();

                bulkRequest.add(indexRequest.source(builder));
            }
            ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);

        } catch (Exception e) {
            Logger.println(e);
        }
    }

    /**
     * Logs the message of each failed item, or the exception message when the whole bulk request
     * fails.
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
