/*
 * Exercises ElasticManager's upkeep against the shared test node: the text cache loaded from the
 * text index, disk usage, the oldest day of a prefix's daily indices, and deleting, closing and
 * reopening an index. Indices named by prefix and day are created through ElasticCommonDao. The
 * oldest-day queries work on the day part of the names.
 */
package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import scouter.server.core.cache.TextCache;
import scouter.util.HashUtil;
import tuna.server.TestSettings;
import tuna.server.db.elastic.common.ElasticCommonDao;

/**
 * Upkeep of the cluster: the text cache loaded from the text index, disk usage, the oldest day of
 * daily indices, and deleting, closing and opening indices.
 */
public class ElasticManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSettings.configure();
	}

	@Test
	public void textCacheIsLoadedFromTheTextIndex() throws Exception {
		ReaderTestData.texts("ElasticManagerTest", "/t9/warm-up");
		// The text is only in the index so far, so the cache misses until initTextCache loads it.
		assertNull(TextCache.get("ElasticManagerTest", HashUtil.hash("/t9/warm-up")));
		ElasticManager.getInstance().initTextCache();
		assertEquals("/t9/warm-up", TextCache.get("ElasticManagerTest", HashUtil.hash("/t9/warm-up")));
	}

	@Test
	public void dailyIndicesAreKeptDeletedClosedAndOpened() throws Exception {
		ElasticCommonDao dao = new ElasticCommonDao();
		// Created out of order; the oldest day, 20190101, is found from the names, not from
		// creation order.
		for (String day : Arrays.asList("20190305", "20190101", "20190210")) {
			dao.createOne("t9-upkeep-" + day, "1", new HashMap<String, Object>());
		}
		ElasticManager mgr = ElasticManager.getInstance();
		assertTrue(mgr.getDiskUsage() > 0);
		assertEquals("20190101", mgr.getOldDay("t9-upkeep-"));
		List<String> days = mgr.getOldDayList("t9-upkeep-");
		Collections.sort(days);
		assertEquals(Arrays.asList("20190101", "20190210", "20190305"), days);

		// After these two calls only 20190210 remains, so autoDeleteIndex removed the 20190101
		// index here.
		mgr.autoDeleteIndex("t9-upkeep-");
		mgr.deleteIndex("t9-upkeep-20190305");
		assertEquals(Arrays.asList("20190210"), mgr.getOldDayList("t9-upkeep-"));

		mgr.closeIndex("t9-upkeep-20190210");
		try {
			dao.retrieveCount("t9-upkeep-20190210", null);
			fail("a closed index is not searched");
		} catch (Exception expected) {
		}
		// A reopened index needs its shards again, so the count is polled and errors count as not
		// ready.
		mgr.openIndex("t9-upkeep-20190210");
		assertTrue(TestSettings.waitFor(() -> {
			try {
				return dao.retrieveCount("t9-upkeep-20190210", null) == 1;
			} catch (Exception e) {
				return false; // shards still starting
			}
		}));
	}
}
