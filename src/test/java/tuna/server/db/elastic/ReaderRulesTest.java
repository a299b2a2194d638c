package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.junit.Test;

import scouter.util.DateTimeUtil;

/**
 * The rules the readers rest on: which daily indices a time range reads, and the bucket size of a
 * range's histogram.
 */
public class ReaderRulesTest {
	private static final long HOUR = 3600 * 1000L;
	private static final long DAY = 24 * HOUR;
	// 2019-07-05T00:00:00Z
	private static final long D0705 = 1562284800000L;

	@Test
	public void timeRangesGiveUtcDailyIndexNames() {
		assertEquals(Arrays.asList("xlog-info-20190705", "xlog-info-20190706", "xlog-info-20190707"),
				DateTimeUtil.getSearchRangeTime("xlog-info-", D0705 + 23 * HOUR, D0705 + 2 * DAY + HOUR));
		assertEquals(Arrays.asList("x-20190705"), DateTimeUtil.getSearchRangeTime("x-", D0705, D0705 + DAY - 1));
		assertNull(DateTimeUtil.getSearchRangeTime("x-", D0705 + 1, D0705));

		// a transaction ends on its start day or the next
		assertEquals(Arrays.asList("x-20190705", "x-20190706"), DateTimeUtil.getSearchRangeTimeForTx("x-", D0705 + DAY - 1));

		// a month in Seoul (UTC+9) starts and ends 9 hours earlier in UTC
		Map<String, Object> month = DateTimeUtil.getSearchRangeTimeForVisitor("x-", "201907", "Asia/Seoul");
		assertEquals(1561906800000L, month.get("from"));
		assertEquals(1564585199999L, month.get("to"));
		List<?> days = (List<?>) month.get("timeList");
		assertEquals(32, days.size());
		assertEquals("x-20190630", days.get(0));
		assertEquals("x-20190731", days.get(31));
	}

	@Test
	public void widerRangesGetCoarserHistogramBuckets() {
		DateHistogramIntervalManager m = new DateHistogramIntervalManager();
		assertEquals(DateHistogramInterval.seconds(30), m.getHistogramInterval(0, HOUR));
		assertEquals(DateHistogramInterval.minutes(1), m.getHistogramInterval(0, HOUR + 1));
		assertEquals(DateHistogramInterval.minutes(10), m.getHistogramInterval(0, 2 * DAY));
		assertEquals(DateHistogramInterval.minutes(10), m.getHistogramInterval(0, 6 * DAY));
		assertEquals(DateHistogramInterval.minutes(30), m.getHistogramInterval(0, 6 * DAY + 1));
		assertEquals(DateHistogramInterval.hours(10), m.getHistogramInterval(0, 28 * DAY + 1));
	}
}
