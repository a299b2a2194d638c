/*
 * Buffers alert packs in a bounded queue and, on its own daemon thread, indexes them into the
 * alert-info index through Elasticsearch bulk requests. Producers call add. run polls the queue
 * size: it sleeps es_wr_interval_ms when the queue is empty, and otherwise hands the size it saw
 * to write. write builds one bulk request for that many packs and sends it asynchronously.
 * Per-item and whole-request failures both arrive at the shared listener, which only logs them.
 */
package tuna.server.db.elastic;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.inject.Singleton;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.lang.pack.AlertPack;
import scouter.server.Logger;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class AlertESWR extends Thread implements IAlertWR{
	private static volatile AlertESWR inst;	
	/**
	 * The first call creates the writer and starts its thread. setDaemon has to come before start
	 * because Thread rejects it once the thread is running, and the daemon flag keeps this writer
	 * from holding the JVM open.
	 */
	public static AlertESWR getInstance() {
		if (inst == null) {
			synchronized(Singleton.class){
				if(inst == null){
					inst = new AlertESWR();
					inst.setDaemon(true);
					inst.setName("TunA-TextESWR");
					inst.start();
				}
			}
		}
		return inst;
	}

	private boolean running = false;
	private ConfigureT2 conf;
	private RequestQueue<AlertPack> queue;
	
	private AlertESWR() {
		conf = ConfigureT2.getInstance();
		running = true;
		queue = new RequestQueue<AlertPack>(conf.es_max_queue_size);
	}
	
	public void add(AlertPack pack){
		// A false result from put is only logged; the pack is not retried or kept anywhere else.
		boolean ok = queue.put(pack);
		if (ok == false) {
			Logger.println("S121", 10, "queue exceeded!!");
		}
	}
	
	public void run() {
		try {
			// running is set only in the constructor, so this loop stops only when an exception
			// escapes it.
			while (running) {
				int size = queue.size();
				switch (size) {
				case 0:
					ThreadUtil.sleep(conf.es_wr_interval_ms);
					continue;
				default:
					write(size);
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void write(int size) {
		try {
			
			BulkRequest bulkRequest = new BulkRequest();
			for(int i = 0; i < size;i++) {
				AlertPack pack = queue.get(i);
				
				// Every pack goes to the one alert-info index. The alert-* template pattern covers
				// that index, so ctime is stored as an epoch_millis date.
				IndexRequest indexRequest = new IndexRequest("alert-info");
				XContentBuilder builder = XContentFactory.jsonBuilder()
						.startObject()
						.field("ctime", pack.time)
						.field("level", pack.level)
						.field("objType", pack.objType)
						.field("objHash", pack.objHash)
						.field("title", pack.title)
						.field("message", pack.message);
				
				builder.endObject();
				bulkRequest.add(indexRequest.source(builder));
			}
			
			ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
		    
		} catch (Exception e) {
			Logger.println(e);
		}
	}

	/**
	 * onResponse logs the message of each failed item in a bulk that partly failed, and onFailure
	 * logs the error when the whole asynchronous request fails.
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
