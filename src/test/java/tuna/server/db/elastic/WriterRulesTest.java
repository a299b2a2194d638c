/*
 * Each test hands packs to a writer singleton and then polls the Elasticsearch index through
 * EsDocs until the expected documents show up. Random object hashes, services and text hashes keep
 * one run's documents apart from those left in the same daily index by earlier runs. The status
 * and queue tests wait again after the first match and count once more, so that late extra or
 * missing documents still fail them. Settings are configured once before any writer is touched.
 */
package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.junit.BeforeClass;
import org.junit.Test;

import scouter.db.elastic.vo.HeatMapVo;
import scouter.db.elastic.vo.VisitorVo;
import scouter.lang.pack.ObjectPack;
import scouter.lang.pack.StatusPack;
import scouter.lang.pack.TextPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.step.MessageStep;
import scouter.lang.step.Step;
import scouter.server.core.cache.StatusCache;
import scouter.util.DateTimeUtil;
import scouter.util.HashUtil;
import scouter.util.KeyGen;

import tuna.server.TestSettings;
import tuna.server.manager.StatusCacheRelay;

/**
 * The rules the writers rest on: daily indices by UTC day, bulks split by size, bounded queues,
 * the object's parent hash and the text duplicate check.
 */
public class WriterRulesTest {
	/**
	 * Source of per-test keys, so that term and id queries match only documents this run wrote.
	 */
	private static final Random RANDOM = new Random();
	/** 23:30 UTC, already the next day in Seoul. */
	private static final long LATE = Instant.parse("2019-10-25T23:30:00Z").toEpochMilli();

	@BeforeClass
	public static void start() throws Exception {
		// Must run before the first getInstance of any writer or relay, which read these settings.
		TestSettings.configure();
	}

	/**
	 * Profile pack stamped with the current time, so it lands in today's UTC index, holding
	 * `steps` message steps, step i carrying text "m"+i. The bulk test expects one document per
	 * step, so 1001 steps give 1001 documents under one txid.
	 */
	private static XLogProfilePack profile(long txid, int service, int steps) {
		XLogProfilePack p = new XLogProfilePack();
		p.time = System.currentTimeMillis();
		p.txid = txid;
		p.service = service;
		List<Step> list = new ArrayList<Step>();
		for (int i = 0; i < steps; i++) {
			list.add(new MessageStep(i, "m" + i));
		}
		p.profile = Step.toBytes(list);
		return p;
	}

	/**
	 * One status pack with two data entries must become exactly two documents, one per entry, with
	 * its key in "key" and each entry's name and value in "k" and "v". LATE puts them in
	 * status-20191025.
	 */
	@Test
	public void cachedStatusPackGivesOneDocumentPerEntryOnce() throws Exception {
		StatusPack p = new StatusPack();
		p.time = LATE;
		p.objHash = RANDOM.nextInt();
		p.objType = "tomcat";
		p.key = "pool";
		p.data.put("active", "3");
		p.data.put("idle", "5");
		// as upstream's StatusCore keeps it; the relay hands it on
		StatusCache.put(p);
		// No write call is made here: the relay is expected to pick up the cached pack by itself,
		// so the test only waits on the index.
		StatusCacheRelay.getInstance();

		EsDocs.await("status-20191025", QueryBuilders.termQuery("objHash", p.objHash), 2);
		// The pause after both documents appear lets a second relay of the same cached pack show
		// up as extra hits, which the count of 2 would catch.
		Thread.sleep(2500);
		SearchHit[] hits = EsDocs.find("status-20191025", QueryBuilders.termQuery("objHash", p.objHash));
		assertEquals(2, hits.length);
		Map<Object, Object> entries = new HashMap<Object, Object>();
		for (SearchHit hit : hits) {
			assertEquals("pool", hit.getSourceAsMap().get("key"));
			entries.put(hit.getSourceAsMap().get("k"), hit.getSourceAsMap().get("v"));
		}
		assertEquals("3", entries.get("active"));
		assertEquals("5", entries.get("idle"));
	}

	@Test
	public void eachWriterUsesTheUtcDayOfItsTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			int objHash = RANDOM.nextInt();
			XLogPack x = new XLogPack();
			x.endTime = LATE;
			x.objHash = objHash;
			x.txid = KeyGen.next();
			XLogESWR.getInstance().add(x);
			XLogProfilePack p = profile(KeyGen.next(), 0, 1);
			p.time = LATE;
			p.objHash = objHash;
			XLogProfileESWR.getInstance().add(p.time, p.txid, p.profile, p);
			HeatMapVo h = new HeatMapVo();
			h.objHash = objHash;
			// The heat map takes its time in seconds, the others in milliseconds; both still fall
			// on the same UTC day.
			h.time = LATE / 1000;
			h.values = new long[] { 1 };
			HeatMapESWR.getInstance().add(h);
			VisitorVo v = new VisitorVo();
			v.objHash = objHash;
			v.time = LATE;
			VisitorESWR.getInstance().add(Arrays.asList(v));

			for (String index : new String[] { "xlog-info-", "xlog-profile-", "heatmap-info-", "visitor-" }) {
				// The index prefix doubles as the failure message, naming the writer that missed.
				assertEquals(index, 1, EsDocs.await(index + "20191025", QueryBuilders.termQuery("objHash", objHash), 1).length);
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void bulksAreSplitWithoutLoss() throws Exception {
		int objHash = RANDOM.nextInt();
		// 1001 packs, one past a round thousand, so any split near that count leaves a remainder
		// that must still be stored.
		for (int i = 0; i < 1001; i++) {
			XLogPack x = new XLogPack();
			x.endTime = System.currentTimeMillis();
			x.objHash = objHash;
			x.txid = KeyGen.next();
			XLogESWR.getInstance().add(x);
		}
		XLogProfilePack p = profile(KeyGen.next(), 0, 1001);
		XLogProfileESWR.getInstance().add(p.time, p.txid, p.profile, p);

		String day = DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis());
		assertEquals(1001, EsDocs.await("xlog-info-" + day, QueryBuilders.termQuery("objHash", objHash), 1001).length);
		assertEquals(1001, EsDocs.await("xlog-profile-" + day, QueryBuilders.termQuery("txid", p.txid), 1001).length);
	}

	@Test
	public void aFullQueueDropsWhatDoesNotFit() throws Exception {
		// once the marker is stored the writer sleeps, and the 1500 packs meet a queue of 1000
		XLogProfilePack marker = profile(KeyGen.next(), 0, 1);
		// The marker proves the writer has drained and stored; per the comment above it then
		// sleeps while the burst arrives.
		XLogProfileESWR.getInstance().add(marker.time, marker.txid, marker.profile, marker);
		String index = "xlog-profile-" + DateTimeUtil.yyyymmdd_utc(marker.time);
		assertEquals(1, EsDocs.await(index, QueryBuilders.termQuery("txid", marker.txid), 1).length);

		// A random service tags this burst of 1500 so the count ignores older documents.
		int service = RANDOM.nextInt();
		for (int i = 0; i < 1500; i++) {
			XLogProfilePack p = profile(KeyGen.next(), service, 1);
			XLogProfileESWR.getInstance().add(p.time, p.txid, p.profile, p);
		}
		// Waits until at least the 1000 that fit are stored; the pause after it lets any further
		// ones arrive before the final count.
		EsDocs.await(index, QueryBuilders.termQuery("service", service), 1000);
		Thread.sleep(3000);
		int stored = EsDocs.find(index, QueryBuilders.termQuery("service", service)).length;
		// At least 1000 must survive and fewer than 1500 means some were dropped; the count is the
		// failure message.
		assertTrue(String.valueOf(stored), stored >= 1000 && stored < 1500);
	}

	@Test
	public void objectParentHashAndOneDocumentPerDay() throws Exception {
		// a "/top/was" has parent "/top"; b "top/was", with no leading slash, has parent "top"; c
		// "/top" has no parent, stored as 0.
		String top = "p" + RANDOM.nextInt(1000000);
		ObjectPack a = object("/" + top + "/was");
		ObjectPack b = object(top + "/was");
		ObjectPack c = object("/" + top);
		// Same name and so same objHash and document id as a, sent after it with alive false; a's
		// "activeYn" of "Y" shows it did not overwrite the day's document.
		ObjectPack again = object(a.objName);
		again.alive = false;
		for (ObjectPack p : new ObjectPack[] { a, b, again, c }) {
			ObjectESWR.getInstance().add(p);
		}

		String index = "object-info-" + DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis());
		SearchHit[] hits = EsDocs.await(index, QueryBuilders.idsQuery().addIds(id(a), id(b), id(c)), 3);
		Map<String, Map<String, Object>> docs = new HashMap<String, Map<String, Object>>();
		for (SearchHit hit : hits) {
			docs.put(hit.getId(), hit.getSourceAsMap());
		}
		assertEquals(HashUtil.hash("/" + top), docs.get(id(a)).get("parentHash"));
		assertEquals(HashUtil.hash(top), docs.get(id(b)).get("parentHash"));
		assertEquals(0, docs.get(id(c)).get("parentHash"));
		assertEquals("Y", docs.get(id(a)).get("activeYn"));
	}

	/**
	 * objHash is the hash of the name, so a pack rebuilt from a's name gets a's hash.
	 */
	private static ObjectPack object(String name) {
		ObjectPack p = new ObjectPack();
		p.objType = "tomcat";
		p.objName = name;
		p.objHash = HashUtil.hash(name);
		p.alive = true;
		return p;
	}

	/**
	 * Object documents are looked up by their objHash as a decimal string.
	 */
	private static String id(ObjectPack p) {
		return String.valueOf(p.objHash);
	}

	@Test
	public void aTextIsWrittenOnlyOnce() throws Exception {
		int cached = RANDOM.nextInt();
		int stored = RANDOM.nextInt();
		int last = RANDOM.nextInt();
		// Text document ids are the hash plus the div's String.hashCode(), summed as int (wrapping
		// on overflow) and written in decimal.
		String storedId = String.valueOf(stored + "sql".hashCode());
		// Stored directly with an immediate refresh, so the writer's duplicate check can already
		// find it.
		ConnectionManager.getInstance().getClient().index(new IndexRequest("text-info").id(storedId)
				.source("div", "sql", "hash", stored, "text", "stored")
				.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

		// The second text under the same div and hash must be dropped; "first" stays.
		add("service", cached, "first");
		add("service", cached, "second");
		// Its id already exists in the index, so "new" must not replace "stored".
		add("sql", stored, "new");
		// A hash seen nowhere before is written as given.
		add("sql", last, "last");

		String cachedId = String.valueOf(cached + "service".hashCode());
		String lastId = String.valueOf(last + "sql".hashCode());
		SearchHit[] hits = EsDocs.await("text-info", QueryBuilders.idsQuery().addIds(cachedId, storedId, lastId), 3);
		Map<String, Object> texts = new HashMap<String, Object>();
		for (SearchHit hit : hits) {
			texts.put(hit.getId(), hit.getSourceAsMap().get("text"));
		}
		assertEquals("first", texts.get(cachedId));
		assertEquals("stored", texts.get(storedId));
		assertEquals("last", texts.get(lastId));
	}

	private static void add(String div, int hash, String text) {
		TextESWR.getInstance().add(null, div, hash, text, new TextPack(div, hash, text));
	}
}
