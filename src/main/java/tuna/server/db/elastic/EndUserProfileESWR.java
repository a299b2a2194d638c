/*
 * Queues end-user profile packs and indexes them on a daemon thread that runs while
 * CoreRun.running() is true. Each pack goes into a per-day enduser-profile-yyyymmdd index named
 * from its UTC time. run hands the queue size it saw to write, which drains that many packs in
 * bulk requests of at most es_xlog_bulk_size documents. enable_bulk_insert_xlog_async decides
 * whether each request is sent asynchronously or synchronously. Both paths report through the
 * shared listener, which logs failed items.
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

import scouter.lang.pack.EndUserProfile;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class EndUserProfileESWR extends Thread {
	private static volatile EndUserProfileESWR inst;	
	/**
	 * Double-checked locking on the volatile inst field. The thread is marked daemon before start,
	 * as Thread requires.
	 */
	public static EndUserProfileESWR getInstance() {
		if (inst == null) {
			synchronized(EndUserProfileESWR.class){
				if(inst == null){
					inst = new EndUserProfileESWR();
					inst.setDaemon(true);
					inst.setName("EndUser Profile Thread.");
					inst.start();
				}
			}
		}
		return inst;
	}
	
	private RequestQueue<EndUserProfile> queue;
	private ConfigureT2 conf;
	
	private EndUserProfileESWR() {
		conf = ConfigureT2.getInstance();
		queue = new RequestQueue<EndUserProfile>(conf.enduser_queue_size);
	}
	
	public void add(EndUserProfile pack){
		// When put returns false the profile is dropped, and the overflow is only logged.
		boolean ok = queue.put(pack);
		if (ok == false) {
			Logger.println("S303", 10, "enduser profile queue exceeded!");
		}
	}
	
	public void run() {
		try {
			while (CoreRun.running()) {
				// The size is taken once per pass, so packs added while write runs wait for the
				// next pass.
				int k = queue.size();
				switch (k) {
				case 0:
					ThreadUtil.sleep(conf.es_wr_interval_ms);
					continue;
				default:
					write(k);
				}
			}
		} catch (Exception e) {
		}
	}
	

	
	/**
	 * Splits size into batches. With size 2500 and es_xlog_bulk_size 1000, remain goes 2500, 1500,
	 * 500, 0 and three requests of 1000, 1000 and 500 documents are sent. es_xlog_bulk_size must
	 * be positive; otherwise a batch takes nothing and remain never drops.
	 */
	private void write(int size) {
		try {
			int remain = size;
			int readCount = 0;
			
			while (remain>0) {
				readCount=0;
				BulkRequest bulkRequest = new BulkRequest();
				for (int i=size-remain; readCount<conf.es_xlog_bulk_size && i<size; i++) {
					EndUserProfile p = queue.get();
											
					// Each document goes to the index for its own UTC day, so one bulk request can
					// span two daily indices around midnight UTC.
					IndexRequest indexRequest = new IndexRequest(String.format("enduser-profile-%s", DateTimeUtil.yyyymmdd_utc(p.time)));
					XContentBuilder builder = XContentFactory.jsonBuilder()
						.startObject()
						.field("uuid",              p.uuid)
						.field("hash",              p.hash)
						.field("start",             p.start)
						.field("duration",          p.duration)
						.field("type",              p.type);
									
					builder.endObject();
					remain--; 
					readCount++;
					bulkRequest.add(indexRequest.source(builder));			
				}

				// The async path returns at once and reports through listener; the sync path
				// blocks, and hands its response to the same listener.
				if (conf.enable_bulk_insert_xlog_async) {
					ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
				} else {
					listener.onResponse(ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT));
				}
			}			
		} catch (Exception e) {
			Logger.println(e);
		}
	}

	/**
	 * Both send paths share this listener. onFailure is reached only from bulkAsync, because a
	 * synchronous bulk call throws instead.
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
