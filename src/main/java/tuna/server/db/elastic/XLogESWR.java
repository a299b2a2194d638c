/*
 * Buffers XLogPack records in a bounded queue and writes them to Elasticsearch as bulk index
 * requests from one daemon thread. Callers hand packs to add, which only enqueues; run polls the
 * queue size, sleeps for es_wr_interval_ms while it is zero, and otherwise passes the current size
 * to write. write drains that many packs in batches of at most es_xlog_bulk_size, turning each
 * pack into one JSON document in a per-day index. Every bulk result, sent synchronously or
 * asynchronously, goes through one shared listener that logs failed items or the failure message.
 */
package tuna.server.db.elastic;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import scouter.lang.pack.XLogPack;
import scouter.server.Configure;
import scouter.server.Logger;
import scouter.util.DateTimeUtil;
import scouter.util.IPUtil;
import scouter.util.RequestQueue;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class XLogESWR extends Thread {

	/**
	 * volatile makes the first, unlocked null check in getInstance see an instance that was fully
	 * written inside the lock.
	 */
	private static volatile XLogESWR inst;
	private RequestQueue<XLogPack> queue;
	private ConfigureT2 conf;
	private boolean running;

	/**
	 * The second null check inside the lock stops two racing first callers from each creating and
	 * starting a writer thread.
	 */
	public static XLogESWR getInstance() {
		if (inst == null) {

			synchronized (XLogESWR.class) {
				if (inst == null) {
					inst = new XLogESWR();
					inst.setDaemon(true);
					inst.setName("TunA-XLogESWR");
					inst.start();
				}
			}
		}
		return inst;
	}

	private XLogESWR() {
		this.conf = ConfigureT2.getInstance();
		this.running = true;
		// Capacity comes from the server-wide xlog_queue_size; once it is reached, put reports
		// false.
		queue = new RequestQueue<XLogPack>(Configure.getInstance().xlog_queue_size);
	}

	/**
	 * Never blocks the caller: a rejected pack is only logged under S144 and is not retried here.
	 */
	public void add(XLogPack pack) {
		boolean ok = queue.put(pack);
		if (!ok) {
			Logger.println("S144", 10, "queue exceeded!!");
		}
	}

	public void run() {
		while (running) {
			// k is a snapshot, so write consumes exactly k packs and anything added meanwhile
			// waits for the next pass.
			final int k = queue.size();
			switch (k) {
			case 0:
				ThreadUtil.sleep(conf.es_wr_interval_ms);
				continue;
			default:
				write(k);
			}
		}
	}

	/**
	 * Splits size packs into bulk requests of up to es_xlog_bulk_size: with size 2500 and bulk
	 * size 1000, remain goes 2500 → 1500 → 500 → 0, giving batches of 1000, 1000 and 500.
	 */
	public void write(int size) {
		try {
			int remain = size;
			int readCount = 0;
			while (remain > 0) {
				readCount = 0;
				BulkRequest bulkRequest = new BulkRequest();
				// i starts at size - remain, the count of packs already taken in this call, and
				// the batch stops at the bulk size or the last pack.
				for (int i = (size - remain); readCount < conf.es_xlog_bulk_size && i < size; i++) {
					final XLogPack p = queue.get();

					// The index day is the UTC date of the pack's endTime, so one batch can write
					// to two indices around midnight.
					IndexRequest indexRequest = new IndexRequest(String.format("xlog-info-%s", DateTimeUtil.yyyymmdd_utc(p.endTime)));
					// startTime is not carried by the pack; it is endTime minus elapsed, e.g.
					// 1000250 - 250 = 1000000, and ipaddr bytes are rendered as text.
					XContentBuilder builder = XContentFactory.jsonBuilder()
							.startObject()
							.field("objHash", p.objHash)
							.field("endTime", p.endTime)
							.field("startTime", (p.endTime - p.elapsed))
							.field("service", p.service)
							.field("txid", p.txid)
							.field("gxid", p.gxid)
							.field("caller", p.caller)
							.field("elapsed", p.elapsed)
							.field("error", p.error)
							.field("cpu", p.cpu)
							.field("sqlCount", p.sqlCount)
							.field("sqlTime", p.sqlTime)
							.field("ipaddr", IPUtil.toString(p.ipaddr))
							.field("kbytes", p.kbytes)
							.field("status", p.status)
							.field("userid", p.userid)
							.field("userAgent", p.userAgent)
							.field("referer", p.referer)
							.field("group", p.group)
							.field("apicallCount", p.apicallCount)
							.field("apicallTime", p.apicallTime)
							.field("countryCode", p.countryCode)
							.field("city", p.city)
							.field("xtype", p.xType)
							.field("login", p.login)
							.field("desc", p.desc)
							.field("hasDump", p.hasDump)
							.field("threadNameHash", p.threadNameHash)
							.field("text1", p.text1)
							.field("text2", p.text2)
							.field("text3", p.text3)
							.field("text4", p.text4)
							.field("text5", p.text5)
							.field("queuingHostHash", p.queuingHostHash)
							.field("queuingTime", p.queuingTime)
							.field("queuing2ndHostHash", p.queuing2ndHostHash)
							.field("queuing2ndTime", p.queuing2ndTime)
					;

					builder.endObject();
					remain--;
					readCount++;
					bulkRequest.add(indexRequest.source(builder));
				}

				// Skips the send when the inner loop added nothing.
				if (bulkRequest.requests().size() > 0) {
					// In async mode the loop does not wait, so several bulks can be in flight and
					// results reach the listener. In sync mode the writer thread blocks until the
					// reply, which then goes to the same listener.
					if (conf.enable_bulk_insert_xlog_async) {
						ConnectionManager.getInstance().getClient().bulkAsync(bulkRequest, RequestOptions.DEFAULT, listener);
					} else {
						listener.onResponse(ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT));
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends this write call after logging; run then takes a fresh size on its
			// next pass.
			Logger.println(ex);
		}
	}

	/**
	 * Shared by both send modes; it only logs the message of each failed item or of a
	 * whole-request failure.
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

	/**
	 * Sends rounds of 20000 fixed documents into one fixed-day index with the same async/sync
	 * switch, pausing 1 ms between rounds until an exception stops the loop.
	 */
	public static void main(String[] args) {
		String.valueOf(Math.random());

		final ConfigureT2 conf = ConfigureT2.getInstance();

		try {
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			while (true) {
				BulkRequest bulkRequest = new BulkRequest();

				for (int i = 0; i < 20000; i++) {
					IndexRequest indexRequest = new IndexRequest(String.format("xlog-info-%s", "20191025"));
					XContentBuilder builder = XContentFactory.jsonBuilder()
							.startObject()
							.field("objHash", 123)
							.field("endTime", 345)
							.field("startTime", 12)
							.field("service", 11)
							.field("serviceParamKey", 1111)
							.field("txid", 1)
							.field("gxid", 3)
							.field("caller", 33)
							.field("elapsed", 1)
							.field("error", 1)
							.field("cpu", 1)
							.field("sqlCount", 2)
							.field("sqlTime", 2)
							.field("rsCount", 111)
							.field("updateCount", 2)
							.field("ipaddr", "1111")
							.field("kbytes", 1)
							.field("status", 2)
							.field("userid", 1)
							.field("userAgent", 1)
							.field("referer", 1)
							.field("group", 1)
							.field("apicallCount", 1)
							.field("apicallTime", 11)
							.field("countryCode", "KR")
							.field("city", 1)
							.field("xtype", 1)
							.field("login", 1)
							.field("desc", "")
							.field("uuid", "1")
							.field("hasDump", 1)
							.field("threadNameHash", 1)
							.field("text1", "")
							.field("text2", "")
							.field("text3", "")
							.field("text4", "")
							.field("text5", "")
							.field("queuingHostHash", 1)
							.field("queuingTime", 1)
							.field("queuing2ndHostHash", 1)
							.field("queuing2ndTime", 1)
					;

					builder.endObject();
					bulkRequest.add(indexRequest.source(builder));
				}
				if (conf.enable_bulk_insert_xlog_async) {
					client.bulkAsync(bulkRequest, RequestOptions.DEFAULT, new ActionListener<BulkResponse>() {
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
					});

				} else {
					ConnectionManager.getInstance().getClient().bulk(bulkRequest, RequestOptions.DEFAULT);
				}
				Thread.sleep(1);
			}



		} catch (Exception ex) {
			Logger.println(ex);
		}
	}
}
