/*
 * Checks that each new pack type, once encoded and decoded as it would travel over the wire, is
 * handled by its processor in the extension chain. The class setup starts an embedded
 * Elasticsearch node, registers the extension pack enum and adds the four processors. Each test
 * then sends packs and polls until the results appear. Depending on the type, it checks the
 * indexed documents, the per-object meters, the slow query cache, the text cache or the server's
 * log files. Polling is needed because these results can appear only some time after the chain
 * call returns.
 */
package tuna.server.pack.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;
import scouter.lang.counters.E2ETypeConstants;
import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.ErrorLogPack;
import scouter.lang.pack.Pack;
import scouter.lang.pack.PackEnum;
import scouter.lang.pack.SlowQueryPack;
import scouter.lang.pack.SlowQueryPack2;
import scouter.lang.pack.WebPack;
import scouter.server.Configure;
import scouter.server.core.cache.SlowQueryCache;
import scouter.server.core.cache.TextCache;
import scouter.server.netio.data.PackExtProcessChain;
import scouter.util.HashUtil;
import scouter.util.SQLUtil;

import tuna.server.EsTestNode;
import tuna.server.counter.CounterManager;
import tuna.server.counter.MeterPerf;
import tuna.server.db.elastic.ConnectionManager;
import tuna.server.pack.ext.processor.EndUserPackProcessor;
import tuna.server.pack.ext.processor.ErrorLogPackProcessor;
import tuna.server.pack.ext.processor.SlowQueryPackProcessor;
import tuna.server.pack.ext.processor.WebPackProcessor;

/** The new pack types as an agent sends them: written, decoded by upstream, through the chain. */
public class ExtPackTest {
	@BeforeClass
	public static void start() throws Exception {
		// JAXB 2.3.0 (Configure) cannot inject its optimized accessors on JDK 17
		EsTestNode.start();
		// as Main.registExtensionPoint does
		PackEnum.registPackEnum(new ExtPackEnum());
		// The guard adds the four processors only when the chain is still empty, so they are not
		// added a second time if the chain already holds processors in this JVM.
		if (PackExtProcessChain.processorList().isEmpty()) {
			PackExtProcessChain.addProsessor(new SlowQueryPackProcessor());
			PackExtProcessChain.addProsessor(new ErrorLogPackProcessor());
			PackExtProcessChain.addProsessor(new WebPackProcessor());
			PackExtProcessChain.addProsessor(new EndUserPackProcessor());
		}
	}

	private static void send(Pack p) throws Exception {
		// Writing the pack to bytes and reading it back tests the pack's own write and read pair.
		// readPack can only build the new types because start registered their enum first.
		PackExtProcessChain.doChain(new DataInputX(new DataOutputX().writePack(p).toByteArray()).readPack());
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// This allows a 30 s deadline with a poll every 300 ms. The assertion fails only once a
		// check is still false after the deadline has passed. Any exception thrown by the check
		// ends the wait at once.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
	}

	/**
	 * This is a static field because the lambda in search cannot assign a local variable. It holds
	 * the hits of the last poll.
	 */
	private static SearchHit[] hits;

	/** Waits for count documents in the indices whose field matches value. */
	private static SearchHit[] search(String index, String field, Object value, int count) throws Exception {
		RestHighLevelClient client = ConnectionManager.getInstance().getClient();
		waitFor(() -> {
			// The refresh makes newly indexed documents searchable before each search.
			// lenientExpandOpen lets a wildcard that matches no index yet give no hits instead of
			// an error, so polling goes on until the index is created.
			client.indices().refresh(new RefreshRequest(index).indicesOptions(IndicesOptions.lenientExpandOpen()),
					RequestOptions.DEFAULT);
			hits = client.search(new SearchRequest(index).indicesOptions(IndicesOptions.lenientExpandOpen())
					.source(new SearchSourceBuilder().query(QueryBuilders.matchQuery(field, value))),
					RequestOptions.DEFAULT).getHits().getHits();
			// The poll succeeds at count hits or more, so callers may get more hits than they
			// asked for.
			return hits.length >= count;
		});
		return hits;
	}

	private static MeterPerf meter(String objName, String key) {
		return CounterManager.getInstance().getMeter(objName, key);
	}

	private static Map<String, MeterPerf> meters(String objName) {
		Map<String, MeterPerf> m = CounterManager.getInstance().getCounterMap().get(objName);
		// An object with no meters yet gives an empty map, so the containsKey and size checks can
		// poll without a null check.
		return m == null ? java.util.Collections.<String, MeterPerf>emptyMap() : m;
	}

	private static WebPack web(String uuid, int status) {
		WebPack p = new WebPack();
		p.objName = "/web1";
		p.objHash = HashUtil.hash(p.objName);
		p.uuid = uuid;
		p.startTime = 1000;
		// These times give an elapsed time of 1250 - 1000 = 250, which is the web_time average
		// that the first test expects.
		p.endTime = 1250;
		p.userIp = "10.1.2.3";
		p.status = status;
		return p;
	}

	@Test
	public void webPackReachesHttpdIndexAndWebMeters() throws Exception {
		send(web("w-1", 200));
		Map<String, Object> doc = search("httpd-*", "tunaUUID", "w-1", 1)[0].getSourceAsMap();
		assertEquals(1250, doc.get("endTime"));
		assertEquals("10.1.2.3", doc.get("userIp"));
		assertEquals(200, doc.get("status"));
		assertTrue((Long) doc.get("ctime") > 0);
		assertEquals(250, meter("/web1", "web_time").getAvg(10), 0.1);
	}

	@Test
	public void webErrorsAreTheFourAndFiveHundreds() throws Exception {
		// Using a separate object name keeps these meters apart from those of /web1.
		String obj = "/web2";
		for (int status : new int[] { 200, 302, 404, 500, 503 }) {
			WebPack p = web("w2-" + status, status);
			p.objName = obj;
			send(p);
		}
		// Of 200, 302, 404, 500 and 503, only the last three are 400 or above, which gives 3
		// errors. All five packs count toward web_tps, which gives 5.
		assertEquals(3, meter(obj, "web_error").getSum(10), 0.1);
		assertEquals(5, meter(obj, "web_tps").getSum(10), 0.1);
	}

	private static EndUserPack endUser(String uuid, byte type) {
		EndUserPack p = new EndUserPack();
		p.endTime = System.currentTimeMillis();
		// Each uuid gets its own object name, so the meter checks in each test see only that
		// pack's meters.
		p.objName = "/e2e-" + uuid;
		p.objHash = HashUtil.hash(p.objName);
		p.uuid = uuid;
		p.type = type;
		p.elapsedTime = 900;
		p.resourceTiming = "";
		return p;
	}

	@Test
	public void documentPackReachesEndUserIndicesAndMeters() throws Exception {
		EndUserPack p = endUser("d-1", E2ETypeConstants.DOCUMENT);
		p.serverTime = 120;
		p.timeToDomComplte = 700;
		p.timeToDomInteracitve = 400;
		p.networkTime = -1;
		p.countryCode = "KR";
		p.errorFileNameHash = 77;
		// "3a,5" is type 3 starting at 10 ms for 5 ms; a "*" entry and a short one are not profiled;
		// an empty start is 0
		p.resourceTiming = "{\"http://h/\":{\"app.js\":\"3a,5,0\",\"skip.png\":\"*1,2,3\",\"x.css\":\"2b\",\"f.woff\":\"4,7,0\"}}";
		send(p);

		Map<String, Object> doc = search("enduser-info-*", "uuid", "d-1", 1)[0].getSourceAsMap();
		assertEquals(900, doc.get("elapsedTime"));
		assertEquals(700, doc.get("timeToDomComplete"));
		assertEquals("KR", doc.get("countryCode"));
		assertEquals((int) E2ETypeConstants.DOCUMENT, doc.get("type"));

		// Only app.js and f.woff give profiles: skip.png starts with "*" and x.css has no comma.
		// That is why exactly two hits are expected.
		SearchHit[] profiles = search("enduser-profile-*", "uuid", "d-1", 2);
		assertEquals(2, profiles.length);
		Map<String, Object> prof = profiles[0].getSourceAsMap();
		Map<String, Object> font = profiles[1].getSourceAsMap();
		// Search order is not fixed, so the two documents are swapped when needed so that prof is
		// app.js and font is f.woff.
		if ("4".equals(prof.get("type"))) {
			prof = font;
			font = profiles[0].getSourceAsMap();
		}
		assertEquals(Arrays.asList("4", 0, 7), Arrays.asList(font.get("type"), font.get("start"), font.get("duration")));
		assertEquals(HashUtil.hash("http://h/app.js"), prof.get("hash"));
		assertEquals("3", prof.get("type"));
		assertEquals(10, prof.get("start"));
		assertEquals(5, prof.get("duration"));
		// The resource key is the host joined with the resource name. Its text is cached under
		// "res" with that hash.
		assertEquals("http://h/app.js", TextCache.get("res", HashUtil.hash("http://h/app.js")));

		String o = p.objName;
		// The test waits for 14E to appear before reading the other meters.
		waitFor(() -> meters(o).containsKey("14E"));
		assertEquals(900, meter(o, "01E").getAvg(10), 0.1);
		assertEquals(120, meter(o, "03E").getAvg(10), 0.1);
		assertEquals(700, meter(o, "06E").getAvg(10), 0.1);
		assertEquals(400, meter(o, "07E").getAvg(10), 0.1);
		// A networkTime of -1 leaves 02E at an average of 0.
		assertEquals(0, meter(o, "02E").getAvg(10), 0.1); // -1 is not measured
		assertEquals(1, meter(o, "14E").getSum(10), 0.1);
		// 20E belongs to XHR packs, so a DOCUMENT pack does not create it.
		assertFalse(meters(o).containsKey("20E"));
	}

	@Test
	public void xhrPackFeedsOnlyTheXhrMeter() throws Exception {
		EndUserPack p = endUser("x-1", E2ETypeConstants.XHR);
		send(p);
		search("enduser-info-*", "uuid", "x-1", 1);
		// The test waits for a positive average as well as the key, since the meter may exist
		// before the value is counted.
		waitFor(() -> meters(p.objName).containsKey("20E") && meters(p.objName).get("20E").getAvg(10) > 0);
		assertEquals(900, meter(p.objName, "20E").getAvg(10), 0.1);
		// Only one meter, 20E, exists for the XHR object.
		assertEquals(1, meters(p.objName).size());
	}

	/**
	 * There are two entries. The second has no Time or Thread_id line and ends with a string that
	 * holds an escaped quote.
	 */
	private static final String SLOW_LOG = "# Time: 170714 11:00:00\n"
			+ "# User@Host: app[app] @ db-host [10.0.0.5]\n"
			+ "# Thread_id: 42  Schema: shop  QC_hit: No\n"
			+ "# Query_time: 2.345678  Lock_time: 0.001500  Rows_sent: 1  Rows_examined: 5000\n"
			+ "SET timestamp=1500000000;\n"
			+ "select * from orders where id = 17 and name = 'bob';\n"
			+ "# User@Host: app[app] @ db-host [10.0.0.5]\n"
			+ "# Query_time: 1.5  Lock_time: 0  Rows_sent: 0  Rows_examined: 10\n"
			+ "SET timestamp=1500000001;\n"
			+ "select * from orders where id = 18 and name = 'al''s';\n";

	@Test
	public void slowQueryLogIsParsedIntoTheCache() throws Exception {
		SlowQueryPack2 p = new SlowQueryPack2();
		p.objHash = 4321;
		p.buffer = SLOW_LOG.getBytes();
		send(p);

		waitFor(() -> cached(4321).size() == 2);
		List<SlowQueryPack> packs = cached(4321);
		SlowQueryPack a = packs.get(0), b = packs.get(1);
		assertEquals("app[app]", a.user);
		assertEquals("db-host [10.0.0.5]", a.host);
		assertEquals("42", a.threadId);
		assertEquals("shop", a.db);
		assertFalse(a.qcHit);
		// 2.345678 s is asserted as 2345 ms, and a lock time of 0.0015 s as 1 ms.
		assertEquals(2345, a.queryTime);
		assertEquals(1, a.lockTime);
		assertEquals("5000", a.rowsExamined);
		// 1500000000 from SET timestamp is 2017-07-14 02:40:00 in UTC, which is the form the
		// assertion expects.
		assertEquals("2017-07-14 02:40:00", a.startTime);
		assertEquals(1500, b.queryTime);
		// The literals 17/'bob' and 18/'al''s' differ, so the raw SQL hashes differ. Both
		// normalize to the same text, so their normalized hashes are equal.
		assertNotEquals(a.sqlHash, b.sqlHash);
		assertEquals(a.normalizedSqlHash, b.normalizedSqlHash);
		waitFor(() -> TextCache.get("sql", a.normalizedSqlHash) != null);
		assertEquals("select * from orders where id = ? and name = ?;", TextCache.get("sql", a.normalizedSqlHash));
	}

	private static List<SlowQueryPack> cached(int objHash) throws Exception {
		List<SlowQueryPack> out = new java.util.ArrayList<SlowQueryPack>();
		// This decodes every entry the cache returns back into a SlowQueryPack and keeps only
		// those of the given object.
		for (byte[] b : SlowQueryCache.cache.get(0, 0, 0).data()) {
			SlowQueryPack p = (SlowQueryPack) new DataInputX(b).readPack();
			if (p.objHash == objHash)
				out.add(p);
		}
		return out;
	}

	@Test
	public void normalizeTurnsValuesIntoMarks() {
		// Line breaks and runs of spaces collapse to one space. Quoted strings, including escaped
		// quotes, become ?. Numbers in decimal and hex also become ?, and the minus sign stays in
		// front. The backquoted identifier is kept, while the double-quoted value is replaced.
		assertEquals("select a from t2 where s = ? and n in (?, -?, ?) and `col 9` = ?",
				SQLUtil.normalize("select a\n  from t2 where s = 'it''s \\'x' and n in (12, -2.5, 0x1F)\r\n and `col 9` = \"q\"\n"));
	}

	@Test
	public void errorLogLinesGoToTheServerLog() throws Exception {
		ErrorLogPack p = new ErrorLogPack();
		p.objHash = 99;
		p.buffer = "[error] AH00124: request exceeded the limit\n\n[warn] child 12 exited\n".getBytes();
		send(p);
		File dir = new File(Configure.getInstance().log_dir);
		// The test waits for the last line to be written, then checks the first one.
		waitFor(() -> logs(dir).contains(" [warn] child 12 exited"));
		// (?s) lets .* span line breaks. The error line must follow an [ErrorLog] tag and other
		// text on the same line.
		assertTrue(logs(dir).matches("(?s).*\\[ErrorLog\\] .* \\[error\\] AH00124: request exceeded the limit\n.*"));
	}

	private static String logs(File dir) throws Exception {
		StringBuilder sb = new StringBuilder();
		// listFiles gives null for a missing directory. That is read as no logs, so polling goes
		// on instead of failing.
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files)
			sb.append(new String(Files.readAllBytes(f.toPath())));
		return sb.toString();
	}
}
