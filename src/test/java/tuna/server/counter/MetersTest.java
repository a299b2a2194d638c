/*
 * Feeds the meters by hand or through the server's XLog plugins and reads back what they store.
 * Counter meters go through CounterWorker into the daily counter index and the realtime counter
 * cache. Heatmap buckets and visitor counts go into their daily Elasticsearch indices. start runs
 * once so the meterings and plugins exist before any test feeds a pack. Random names and hashes
 * keep each run's documents apart on the shared node.
 */
package tuna.server.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.junit.BeforeClass;
import org.junit.Test;

import scouter.lang.CounterKey;
import scouter.lang.TimeTypeEnum;
import scouter.lang.counters.E2ETypeConstants;
import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.plugin.PluginConstants;
import scouter.lang.value.MapValue;
import scouter.server.core.cache.CounterCache;
import scouter.server.core.sqltable.EndUserPerf;
import scouter.server.plugin.builtin.BuiltInPluginManager;
import scouter.util.DateTimeUtil;
import scouter.util.HashUtil;
import scouter.util.KeyGen;

import tuna.server.counter.heatmap.HeatMapMeteringManager;
import tuna.server.counter.heatmap.HeatMapTask;
import tuna.server.TestSettings;
import tuna.server.db.elastic.EsDocs;

/**
 * The meters compute their results from what they are fed and those results are stored: the
 * counter meters through the collector's counters, the heatmap and the visitors in their indices.
 */
public class MetersTest {
	/**
	 * Random object names and hashes, so documents left on the node by earlier runs do not match
	 * this run's queries.
	 */
	private static final Random RANDOM = new Random();

	@BeforeClass
	public static void start() throws Exception {
		TestSettings.configure();
		// as Main does: the meterings exist before any thread asks for them
		HeatMapMeteringManager.getHeatMapMetering("server");
		HeatMapMeteringManager.getHeatMapMetering("e2e");
		if (BuiltInPluginManager.getPluginList(PluginConstants.PLUGIN_SERVER_XLOG) == null) {
			BuiltInPluginManager.loadPlugins();
		}
	}

	/**
	 * Builds an XLogPack and passes it through every server XLog plugin; this is how the heatmap
	 * and visitor meters are fed here.
	 */
	private static void xlog(long endTime, int objHash, int elapsed, int error, long userid) {
		XLogPack p = new XLogPack();
		p.endTime = endTime;
		p.objHash = objHash;
		p.txid = KeyGen.next();
		p.elapsed = elapsed;
		p.error = error;
		p.userid = userid;
		BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_XLOG, p);
	}

	@Test
	public void countersOfTheMetersAreStored() throws Exception {
		String objName = "/meter-" + RANDOM.nextInt(1000000);
		// web_time with aggType 1 gets 100 and 300 and is expected to store their average, 200;
		// web_tps with aggType 3 gets five adds of 1 and is expected to store 0.5.
		MeterPerf time = CounterManager.getInstance().getMeter(objName, "web_time");
		time.aggType = 1;
		time.add(100);
		time.add(300);
		MeterPerf tps = CounterManager.getInstance().getMeter(objName, "web_tps");
		tps.aggType = 3;
		for (int i = 0; i < 5; i++) {
			tps.add(1);
		}
		// Getting the instance starts the worker that stores the meters.
		CounterWorker.getInstance();

		int objHash = HashUtil.hash(objName);
		String index = "counter-metric-" + DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis());
		// the value mapping of a daily index follows its first counter, so the stored source is read
		for (Object[] counter : new Object[][] { { "web_time", 200.0 }, { "web_tps", 0.5 } }) {
			boolean found = false;
			long end = System.currentTimeMillis() + 30000;
			// Polls each counter for up to 30 s, pausing 500 ms between misses.
			while (!found && System.currentTimeMillis() < end) {
				for (SearchHit hit : EsDocs.await(index, QueryBuilders.boolQuery().must(QueryBuilders.termQuery("objHash", objHash))
						.must(QueryBuilders.termQuery("counter", counter[0])), 1)) {
					// The value is compared as a double, whatever number type the index's mapping
					// returns.
					found |= counter[1].equals(((Number) hit.getSourceAsMap().get("value")).doubleValue());
				}
				Thread.sleep(found ? 0 : 500);
			}
			assertTrue(String.valueOf(counter[0]), found);
		}
	}

	@Test
	public void pagesFeedTheMetersOfTheirCountryAndRegion() throws Exception {
		String objName = "/pages-" + RANDOM.nextInt(1000000);
		// Expected results: KR's 100 and 300 average to 200, US stays 50, and the page with no
		// country feeds only region 7 with 80, so the country map has two keys.
		for (Object[] page : new Object[][] { { "KR", 0, 100 }, { "KR", 0, 300 }, { "US", 0, 50 }, { null, 7, 80 } }) {
			EndUserPack p = new EndUserPack();
			p.objName = objName;
			p.type = E2ETypeConstants.DOCUMENT;
			p.countryCode = (String) page[0];
			p.regionHash = (Integer) page[1];
			p.elapsedTime = (Integer) page[2];
			p.resourceTiming = "";
			EndUserPerf.getInstance().add(p);
		}
		CounterWorker.getInstance();

		int objHash = HashUtil.hash(objName);
		// The region counter is awaited first; the country and time counters are then read from
		// the cache without waiting.
		assertTrue(TestSettings.waitFor(() -> CounterCache.get(new CounterKey(objHash, "51E", TimeTypeEnum.REALTIME)) != null));
		MapValue country = (MapValue) CounterCache.get(new CounterKey(objHash, "50E", TimeTypeEnum.REALTIME));
		assertEquals(2, country.size());
		assertEquals(200.0, ((Number) country.get("KR")).doubleValue(), 0.001);
		assertEquals(50.0, ((Number) country.get("US")).doubleValue(), 0.001);
		MapValue region = (MapValue) CounterCache.get(new CounterKey(objHash, "51E", TimeTypeEnum.REALTIME));
		assertEquals(80.0, ((Number) region.get("7")).doubleValue(), 0.001);
		// the pack's time to the millisecond, which a float's steps of 131 s at today's times miss
		long time = ((Number) CounterCache.get(new CounterKey(objHash, "time", TimeTypeEnum.REALTIME))).longValue();
		assertTrue(String.valueOf(time), Math.abs(System.currentTimeMillis() - time) < 5000);
	}

	@Test
	public void heatmapBucketsOfEachObjectAreStoredOnce() throws Exception {
		HeatMapTask.getInstance();
		int first = RANDOM.nextInt();
		int second = RANDOM.nextInt();
		long now = System.currentTimeMillis();
		// The slot is read as seconds: multiplied by 1000 for the index day, it must equal the
		// stored time.
		long slot = DateTimeUtil.getRoundTime(now, 5);
		xlog(now, first, 250, 0, 1);
		xlog(now, first, 300, 0, 1);
		// Expected buckets: the first object's 250 and 300 fall in bucket 1 and the error at 1234
		// in bucket 6; the second object's 50 falls in bucket 0.
		xlog(now, first, 1234, 1, 1);
		xlog(now, second, 50, 0, 1);

		String index = "heatmap-info-" + DateTimeUtil.yyyymmdd_utc(slot * 1000);
		SearchHit[] hits = EsDocs.await(index, QueryBuilders.termsQuery("objHash", new int[] { first, second }), 2);
		// After both documents appear, waiting past another 5 s slot and searching again proves
		// each object is still stored once.
		Thread.sleep(5500);
		hits = EsDocs.find(index, QueryBuilders.termsQuery("objHash", new int[] { first, second }));
		assertEquals(2, hits.length);
		for (SearchHit hit : hits) {
			Map<String, Object> doc = hit.getSourceAsMap();
			assertEquals(slot, ((Number) doc.get("time")).longValue());
			List<?> values = (List<?>) doc.get("value");
			assertEquals(50, values.size());
			if (((Number) doc.get("objHash")).intValue() == first) {
				assertEquals(2, ((Number) values.get(1)).intValue());
				assertEquals(1, ((Number) values.get(6)).intValue());
			} else {
				assertEquals(1, ((Number) values.get(0)).intValue());
			}
		}
	}

	@Test
	public void visitorsAreCountedByHourAndDay() throws Exception {
		int objHash = RANDOM.nextInt();
		long now = System.currentTimeMillis();
		long hour = DateTimeUtil.getConvertHourTime(now);
		// Users 1, 2, 3 and 2 again give three distinct visitors, expected in both the hour and
		// the day document.
		for (long user : new long[] { 1, 2, 3, 2 }) {
			xlog(now, objHash, 10, 0, user);
		}

		SearchHit[] hits = EsDocs.await("visitor-" + DateTimeUtil.yyyymmdd_utc(hour), QueryBuilders.termQuery("objHash", objHash), 2);
		assertEquals(2, hits.length);
		for (SearchHit hit : hits) {
			assertEquals(hour, ((Number) hit.getSourceAsMap().get("time")).longValue());
			assertEquals(3, ((Number) hit.getSourceAsMap().get("count")).intValue());
		}
	}
}
