/*
 * Queues end-user transaction packs and indexes them on a daemon thread that runs while
 * CoreRun.running() is true. Each pack goes into a per-day enduser-info-yyyymmdd index chosen from
 * its UTC endTime. Both add overloads put only the pack on the queue. run passes the queue size it
 * saw to write, which takes that many packs in bulk requests capped at es_xlog_bulk_size. Each
 * request is sent asynchronously or synchronously according to enable_bulk_insert_xlog_async, and
 * the listener logs failed items.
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

import scouter.lang.pack.EndUserPack;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.util.DateTimeUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class EndUserTxESWR extends Thread implements IEndUserWR{
	private static EndUserTxESWR inst;
	/**
	 * The whole method is synchronized, so every call takes the class lock. The first call creates
	 * the writer and starts its daemon thread.
	 */
	public synchronized static EndUserTxESWR getInstance() {
		if (inst == null) {
			inst = new EndUserTxESWR();
			inst.setDaemon(true);
			inst.setName("tuna-EndUserESWR");
			inst.start();
		}
		return inst;
	}
	
	private RequestQueue<EndUserPack> queue;
	private ConfigureT2 conf;
	
	private EndUserTxESWR() {
		conf = ConfigureT2.getInstance();
		queue = new RequestQueue<EndUserPack>(conf.enduser_queue_size);
	}
	
	/**
	 * Only pack is queued; the document is built later from its own fields, not from the other
	 * arguments.
	 */
	public void add(long time, String uid, int elapsed, int errorHahs, int regionHash, byte[] data, EndUserPack pack) {
		boolean ok = queue.put(pack);
		if (ok == false) {
			Logger.println("S301", 10, "enduser queue exceeded!");
		}
	}
	
	public void add(EndUserPack pack) {
		boolean ok = queue.put(pack);
		if (ok == false) {
			Logger.println("S301", 10, "enduser queue exceeded!");
		}
	}
	
	public void run() {
		try {
			while (CoreRun.running()) {
				// Snapshot of the queue length; entries that arrive during write are handled on a
				// later pass.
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
	 * Drains size packs in batches. i starts at size-remain and each batch stops at the cap or at
	 * size, so size 7 with es_xlog_bulk_size 3 gives requests of 3, 3 and 1 documents.
	 */
	private void write(int size) {
		try {
			int remain = size;
			int readCount = 0;
			
			while (remain>0) {
				readCount=0;
				BulkRequest bulkRequest = new BulkRequest();
				for (int i=size-remain; readCount<conf.es_xlog_bulk_size && i<size; i++) {
					EndUserPack p = queue.get();
					
					// endTime picks the UTC day of the index, and through the t2 template it is
					// also stored as a date field.
					IndexRequest indexRequest = new IndexRequest(String.format("enduser-info-%s", DateTimeUtil.yyyymmdd_utc(p.endTime)));
					
					// Some keys differ from the pack's field names: parentHash holds
					// parentUrlHash, and timeToDomComplete holds timeToDomComplte.
					XContentBuilder builder = XContentFactory.jsonBuilder()
						.startObject()
						.field("endTime",            p.endTime)
						.field("serviceHash",        p.serviceHash)
						.field("objHash",            p.objHash)
						.field("objName",            p.objName)
						.field("uuid",               p.uuid)
						.field("parentHash",         p.parentUrlHash)
						.field("elapsedTime",        p.elapsedTime)
						.field("serverTime",         p.serverTime)
						.field("networkTime",        p.networkTime)
						.field("domProcessingTime",  p.domProcessingTime)
						.field("timeToDomComplete",  p.timeToDomComplte)
						.field("timeToDomInteracitve",p.timeToDomInteracitve)
						.field("loadTime",           p.loadTime)
						.field("timeToFirstByteRecv",p.timeToFirstByteRecv)
						.field("connectionTime",     p.connectionTime)
						.field("sslConnectionTime",  p.sslConnectionTime)
						.field("dnsLookupTime",      p.domainLookupTime) // domainLookupTime
						.field("type",               p.type)
						.field("errorHash",          p.errorHash)
						.field("errorLineNo",        p.errorLineNo)
						.field("errorFileNameHash",  p.errorFileNameHash)
						.field("userIp",             p.userIp)
						.field("agentHash",          p.agentHash)
					    .field("countryCode",        p.countryCode)
						.field("regionHash",         p.regionHash)
						.field("gxid",               p.gxid);
				
					builder.endObject();
					remain--; 
					readCount++;
					bulkRequest.add(indexRequest.source(builder));			
				}
				
				 // On the synchronous path an exception from bulk skips onFailure and goes to the
				 // catch below. That ends this pass, and later batches are not sent.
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
	 * Synchronous sends reach only onResponse. onFailure handles errors from bulkAsync.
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
