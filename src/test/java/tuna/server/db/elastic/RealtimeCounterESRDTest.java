/*
 * Stores three counter packs through RealtimeCounterESWR, waits until their six documents can be
 * searched, and reads them back through RealtimeCounterESRD as history rows, per-minute histogram
 * buckets, per-counter groups and per-counter statistics. Each expected row is derived from the
 * stored values. args sets a bucket size of one, so the composite reads must follow page after
 * page to return every group.
 */
package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import scouter.lang.args.GeneralCounterSearchArgs;
import scouter.lang.args.GroupBySearchArgs;
import scouter.lang.args.HistogramCounterSearchArgs;
import scouter.lang.pack.PerfCounterPack;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.FloatValue;
import scouter.util.HashUtil;
import tuna.server.TestSettings;

/**
 * Counters stored by RealtimeCounterESWR read back as history rows, a per-minute histogram and
 * per-counter groups; with one bucket a page, the composite pages are all read.
 */
public class RealtimeCounterESRDTest {
	private static final String OBJ_NAME = "/t9host/counter";
	private static final int OBJ = HashUtil.hash(OBJ_NAME);
	// 2019-07-07 10:00:00 UTC
	private static final long T = 1562493600000L;

	@BeforeClass
	public static void store() throws Exception {
		TestSettings.configure();
		// Packs at T, T+30 s and T+60 s carry TPS 1.5, 2.5, 3.5 and ActiveService 1, 2, 3; each
		// pack gives two documents, hence the wait for six.
		for (int i = 0; i < 3; i++) {
			PerfCounterPack p = new PerfCounterPack();
			p.objName = OBJ_NAME;
			p.time = T + i * 30000;
			p.put("TPS", new FloatValue(1.5f + i));
			p.put("ActiveService", new DecimalValue(1 + i));
			RealtimeCounterESWR.getInstance().add(p);
		}
		ReaderTestData.await("counter-metric-20190707", "objHash", OBJ, 6);
	}

	/**
	 * Shared range T to T+90 s for both counters; bucketSize 1 puts one bucket on each composite
	 * page.
	 */
	private static <A extends GroupBySearchArgs> A args(A args, String... stats) {
		args.from = T;
		args.to = T + 90000;
		args.objList.add(OBJ);
		args.counterList.addAll(Arrays.asList("TPS", "ActiveService"));
		args.statList.addAll(Arrays.asList(stats));
		args.bucketSize = 1;
		return args;
	}

	private static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void readsWhatTheWriterStored() throws Exception {
		RealtimeCounterESRD rd = new RealtimeCounterESRD();

		GeneralCounterSearchArgs history = new GeneralCounterSearchArgs();
		history.from = T;
		history.to = T + 90000;
		history.objList.add(OBJ);
		history.counterList.add("TPS");
		history.columnList.addAll(Arrays.asList("ctime", "value"));
		assertEquals(Arrays.asList(row("ctime", String.valueOf(T), "value", "1.5"), row("ctime", String.valueOf(T + 30000), "value", "2.5"),
				row("ctime", String.valueOf(T + 60000), "value", "3.5")), rd.LoadCounterHistory(history));

		HistogramCounterSearchArgs histo = args(new HistogramCounterSearchArgs(), "avg", "max", "cardinality");
		histo.intervalUnit = "minutes";
		histo.interval = 1;
		// The minute at T holds the points at T and T+30 s: TPS averages (1.5+2.5)/2 = 2 with max
		// 2.5 and two distinct values; the minute at T+60 s holds one point.
		assertEquals(Arrays.asList(row("time", T, "objHash", OBJ, "counter", "ActiveService", "avg", "1.5", "max", "2.0", "cardinality", "2.0"),
				row("time", T, "objHash", OBJ, "counter", "TPS", "avg", "2", "max", "2.5", "cardinality", "2.0"),
				row("time", T + 60000, "objHash", OBJ, "counter", "ActiveService", "avg", "3", "max", "3.0", "cardinality", "1.0"),
				row("time", T + 60000, "objHash", OBJ, "counter", "TPS", "avg", "3.5", "max", "3.5", "cardinality", "1.0")), rd.LoadCounterHistogramAggregation(histo));

		List<?> groups = (List<?>) rd.LoadGroupByCounterHistory(args(new GroupBySearchArgs(), "avg", "count", "cardinality"));
		// Over the whole range: ActiveService averages (1+2+3)/3 = 2 and TPS (1.5+2.5+3.5)/3 =
		// 2.5, with three documents each.
		assertEquals(Arrays.asList(row("objHash", OBJ, "counter", "ActiveService", "avg", "2", "count", 3.0, "cardinality", 3L),
				row("objHash", OBJ, "counter", "TPS", "avg", "2.5", "count", 3.0, "cardinality", 3L)), groups);

		GeneralCounterSearchArgs stat = new GeneralCounterSearchArgs();
		stat.from = T;
		stat.to = T + 30000;
		stat.objList.add(OBJ);
		stat.counterList.addAll(Arrays.asList("TPS", "ActiveService"));
		// The range ends at T+30 s and takes two points, so the end is inclusive: TPS sums 1.5+2.5
		// = 4 and ActiveService 1+2 = 3.
		assertEquals(Arrays.asList(row("objHash", OBJ, "counter", "ActiveService", "count", 2L, "min", "1", "max", "2", "avg", "1.5", "sum", "3"),
				row("objHash", OBJ, "counter", "TPS", "count", 2L, "min", "1.5", "max", "2.5", "avg", "2", "sum", "4")), rd.LoadCounterStat(stat));
	}
}
