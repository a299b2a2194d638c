/*
 * Checks that packs handed to the collector's built-in plugins end up as Elasticsearch documents
 * with the expected fields. The BeforeClass step configures the test settings and loads the
 * plugins once; each test then builds a pack, invokes every plugin of that pack's type, waits
 * through EsDocs.await for the expected number of hits in the target index and asserts on their
 * source. Per-day indices are named from the pack's own time or the current time as a UTC yyyymmdd
 * suffix.
 */
package scouter.plugin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.junit.BeforeClass;
import org.junit.Test;

import scouter.lang.AlertLevel;
import scouter.lang.TimeTypeEnum;
import scouter.lang.enumeration.ParameterizedMessageLevel;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.ObjectPack;
import scouter.lang.pack.PerfCounterPack;
import scouter.lang.pack.TextPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.plugin.PluginConstants;
import scouter.lang.step.ApiCallStep;
import scouter.lang.step.ApiCallStep2;
import scouter.lang.step.ApiCallSum;
import scouter.lang.step.DispatchStep;
import scouter.lang.step.DumpStep;
import scouter.lang.step.HashedMessageStep;
import scouter.lang.step.MessageStep;
import scouter.lang.step.MessageSum;
import scouter.lang.step.MethodStep;
import scouter.lang.step.MethodStep2;
import scouter.lang.step.MethodSum;
import scouter.lang.step.ParameterizedMessageStep;
import scouter.lang.step.SocketStep;
import scouter.lang.step.SocketSum;
import scouter.lang.step.SqlStep;
import scouter.lang.step.SqlStep2;
import scouter.lang.step.SqlStep3;
import scouter.lang.step.SqlSum;
import scouter.lang.step.Step;
import scouter.lang.step.StepControl;
import scouter.lang.step.ThreadCallPossibleStep;
import scouter.lang.step.ThreadSubmitStep;
import scouter.lang.value.FloatValue;
import scouter.server.plugin.builtin.BuiltInPluginManager;
import scouter.util.DateTimeUtil;
import scouter.util.HashUtil;
import scouter.util.IPUtil;
import scouter.util.KeyGen;

import tuna.server.TestSettings;
import tuna.server.db.elastic.EsDocs;

/**
 * Packs handed to the collector's built-in plugins (found by upstream in scouter.plugin.server)
 * reach the writers, which store them in their daily indices.
 */
public class TunaServerPluginTest {
	/**
	 * Random hashes and names keep each run's documents apart, so a search by them matches only
	 * what this run wrote.
	 */
	private static final Random RANDOM = new Random();

	@BeforeClass
	public static void start() throws Exception {
		TestSettings.configure();
		// Plugins are loaded only when the xlog plugin list is still null, so they are not loaded
		// twice.
		if (BuiltInPluginManager.getPluginList(PluginConstants.PLUGIN_SERVER_XLOG) == null) {
			BuiltInPluginManager.loadPlugins();
		}
	}

	private static String today() {
		// Index suffix for packs whose test sets no time: the UTC day of now.
		return DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis());
	}

	private static long num(Map<String, Object> doc, String field) {
		// Source numbers may come back as Integer or Long, so they are widened to long before
		// comparing.
		return ((Number) doc.get(field)).longValue();
	}

	@Test
	public void xlogIsStored() throws Exception {
		XLogPack p = new XLogPack();
		// Only endTime and elapsed are set; the stored startTime must be endTime minus 250.
		p.endTime = System.currentTimeMillis();
		p.objHash = RANDOM.nextInt();
		p.service = 77;
		p.txid = KeyGen.next();
		p.elapsed = 250;
		p.error = 9;
		// The address goes in as four bytes and is expected back as dotted text.
		p.ipaddr = IPUtil.toBytes("127.0.0.1");
		p.countryCode = "KR";
		BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_XLOG, p);

		// The daily index comes from endTime's UTC day, and the wait is for exactly one hit with
		// this txid.
		SearchHit[] hits = EsDocs.await("xlog-info-" + DateTimeUtil.yyyymmdd_utc(p.endTime), QueryBuilders.termQuery("txid", p.txid), 1);
		assertEquals(1, hits.length);
		Map<String, Object> doc = hits[0].getSourceAsMap();
		assertEquals(p.endTime - 250, num(doc, "startTime"));
		assertEquals("127.0.0.1", doc.get("ipaddr"));
		assertEquals(77, num(doc, "service"));
		assertEquals(9, num(doc, "error"));
		assertEquals("KR", doc.get("countryCode"));
		assertFalse(doc.containsKey("uuid"));
	}

	@Test
	public void everyProfileStepIsStored() throws Exception {
		List<Step> steps = new ArrayList<Step>();
		MethodStep m = new MethodStep();
		m.hash = 11;
		steps.add(m);
		MethodStep2 m2 = new MethodStep2();
		m2.error = 3;
		steps.add(m2);
		SqlStep s = new SqlStep();
		s.hash = 21;
		steps.add(s);
		SqlStep2 s2 = new SqlStep2();
		s2.hash = 22;
		steps.add(s2);
		SqlStep3 s3 = new SqlStep3();
		s3.updated = 4;
		steps.add(s3);
		SqlSum sqlSum = new SqlSum();
		sqlSum.count = 6;
		sqlSum.elapsed = 30;
		sqlSum.cputime = 13;
		steps.add(sqlSum);
		ApiCallStep api = new ApiCallStep();
		api.opt = 1;
		api.address = "127.0.0.1:80";
		steps.add(api);
		ApiCallStep2 api2 = new ApiCallStep2();
		api2.async = 1;
		steps.add(api2);
		ApiCallSum apiSum = new ApiCallSum();
		apiSum.count = 7;
		steps.add(apiSum);
		ThreadSubmitStep submit = new ThreadSubmitStep();
		submit.txid = 5;
		steps.add(submit);
		steps.add(new MessageStep("msg"));
		MessageSum msgSum = new MessageSum("sum");
		msgSum.count = 8;
		steps.add(msgSum);
		HashedMessageStep hashed = new HashedMessageStep(51);
		hashed.value = 9;
		steps.add(hashed);
		MethodSum methodSum = new MethodSum();
		methodSum.count = 10;
		steps.add(methodSum);
		steps.add(new SocketStep(IPUtil.toBytes("127.0.0.1"), 8080));
		SocketSum socketSum = new SocketSum(IPUtil.toBytes("127.0.0.1"), 9090);
		socketSum.count = 11;
		steps.add(socketSum);
		DispatchStep dispatch = new DispatchStep();
		dispatch.hash = 71;
		steps.add(dispatch);
		ThreadCallPossibleStep call = new ThreadCallPossibleStep();
		call.threaded = 1;
		steps.add(call);
		DumpStep dump = new DumpStep();
		dump.stacks = new int[] { 1, 2, 3 };
		steps.add(dump);
		ParameterizedMessageStep param = new ParameterizedMessageStep();
		param.setLevel(ParameterizedMessageLevel.WARN);
		steps.add(param);
		StepControl control = new StepControl("stop");
		control.code = 12;
		steps.add(control);

		XLogProfilePack p = new XLogProfilePack();
		p.time = System.currentTimeMillis();
		p.txid = KeyGen.next();
		p.objHash = 1;
		// The 21 steps are serialized into one profile; one document per step is expected, so the
		// wait is for steps.size() hits.
		p.profile = Step.toBytes(steps);
		BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_PROFILE, p);

		SearchHit[] hits = EsDocs.await("xlog-profile-" + DateTimeUtil.yyyymmdd_utc(p.time), QueryBuilders.termQuery("txid", p.txid), steps.size());
		assertEquals(steps.size(), hits.length);
		Map<Long, Map<String, Object>> byType = new HashMap<Long, Map<String, Object>>();
		for (SearchHit hit : hits) {
			// Keying by step type works because all 21 steps have different type codes.
			byType.put(num(hit.getSourceAsMap(), "type"), hit.getSourceAsMap());
		}
		// Each triple is step type, field and expected value; type 21 is checked twice, SqlSum's
		// count 6 in ivalue1 and its cputime 13.
		Object[][] expected = { { 1, "sHash", 11 }, { 10, "lvalue1", 3 }, { 2, "sHash", 21 }, { 8, "sHash", 22 },
				{ 16, "ivalue1", 4 }, { 21, "ivalue1", 6 }, { 21, "cputime", 13 }, { 6, "tvalue1", "127.0.0.1:80" }, { 15, "int_value", 1 },
				{ 43, "ivalue1", 7 }, { 7, "sTxid", 5 }, { 3, "tvalue1", "msg" }, { 31, "ivalue1", 8 }, { 9, "ivalue1", 9 },
				{ 11, "ivalue1", 10 }, { 5, "ivalue1", 8080 }, { 42, "ivalue2", 11 }, { 13, "sHash", 71 }, { 14, "bvalue1", 1 },
				{ 12, "tvalue2", "1,2,3" }, { 17, "ivalue1", (int) ParameterizedMessageLevel.WARN.getLevel() },
				{ 99, "ivalue1", 12 } };
		for (Object[] e : expected) {
			Map<String, Object> doc = byType.get(((Integer) e[0]).longValue());
			assertNotNull("step type " + e[0], doc);
			Object value = doc.get(e[1]);
			// Numbers are compared as int so an Integer or Long in the source matches the int
			// literal.
			assertEquals("step type " + e[0], e[2], value instanceof Number ? ((Number) value).intValue() : value);
		}
		// The socket step keeps its address as text in tvalue1 next to its port 8080 in ivalue1.
		assertEquals("127.0.0.1", byType.get(5L).get("tvalue1"));
		// A plain SqlStep document carries no ivalue1 field.
		assertFalse(byType.get(2L).containsKey("ivalue1"));
	}

	@Test
	public void textIsStoredUnderHashAndType() throws Exception {
		int hash = RANDOM.nextInt();
		BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_TEXT, new TextPack("service", hash, "/order"));

		// The document id is hash plus the Java hash of "service", an int sum that wraps on
		// overflow, written in decimal.
		SearchHit[] hits = EsDocs.await("text-info", QueryBuilders.idsQuery().addIds(String.valueOf(hash + "service".hashCode())), 1);
		assertEquals(1, hits.length);
		Map<String, Object> doc = hits[0].getSourceAsMap();
		assertEquals("service", doc.get("div"));
		assertEquals(hash, num(doc, "hash"));
		assertEquals("/order", doc.get("text"));
	}

	@Test
	public void objectIsStoredAndLinkedToTheDefaultSystem() throws Exception {
		ObjectPack p = new ObjectPack();
		p.objType = "tomcat";
		// A random name gives a new objHash, which is also the document id, on each run.
		p.objName = "/host-" + RANDOM.nextInt(1000000) + "/tomcat1";
		p.objHash = HashUtil.hash(p.objName);
		p.address = "127.0.0.1";
		p.alive = true;
		p.tags.put("tag", "t1");
		BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_OBJECT, p);

		// ObjectPack carries no time here, so the object index of the current UTC day is searched.
		SearchHit[] hits = EsDocs.await("object-info-" + today(), QueryBuilders.idsQuery().addIds(String.valueOf(p.objHash)), 1);
		assertEquals(1, hits.length);
		Map<String, Object> doc = hits[0].getSourceAsMap();
		assertEquals(p.objName, doc.get("objectName"));
		// A tomcat object is expected as family 1, alive true as "Y", and each tag as an object
		// holding its value.
		assertEquals(1, num(doc, "family"));
		assertEquals("Y", doc.get("activeYn"));
		assertEquals("t1", ((Map<?, ?>) ((List<?>) doc.get("tags")).get(0)).get("value"));
		// The link to the default system has the id "DEFAULT:" plus the object hash.
		Map<String, Object> link = EsDocs.await("system-object", QueryBuilders.idsQuery().addIds("DEFAULT:" + p.objHash), 1)[0]
				.getSourceAsMap();
		assertEquals("DEFAULT", link.get("systemId"));
		assertEquals(p.objHash, num(link, "objectId"));
	}

	@Test
	public void alertIsStored() throws Exception {
		AlertPack p = new AlertPack();
		p.time = System.currentTimeMillis();
		p.objHash = RANDOM.nextInt();
		p.objType = "tomcat";
		p.level = AlertLevel.ERROR;
		p.title = "T" + p.objHash;
		p.message = "down";
		BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_ALERT, p);

		// Alerts go to the single alert-info index, which has no day suffix.
		SearchHit[] hits = EsDocs.await("alert-info", QueryBuilders.termQuery("objHash", p.objHash), 1);
		assertEquals(1, hits.length);
		Map<String, Object> doc = hits[0].getSourceAsMap();
		assertEquals(p.time, num(doc, "ctime"));
		// The stored level is read back as a number and compared with the alert level constant.
		assertEquals(AlertLevel.ERROR, num(doc, "level"));
		assertEquals(p.title, doc.get("title"));
		assertEquals("down", doc.get("message"));
	}

	@Test
	public void realtimeAndFiveMinuteCountersGoToTheirIndices() throws Exception {
		String objName = "/host/counter-" + RANDOM.nextInt(1000000);
		// Each pack's value is its time type times ten, so the 10.0 and 30.0 asserted below show
		// each index holds only its own pack.
		for (byte timetype : new byte[] { TimeTypeEnum.REALTIME, TimeTypeEnum.FIVE_MIN }) {
			PerfCounterPack p = new PerfCounterPack();
			p.time = System.currentTimeMillis();
			p.objName = objName;
			p.timetype = timetype;
			p.put("TPS", new FloatValue(timetype * 10f));
			BuiltInPluginManager.invokeAllPlugins(PluginConstants.PLUGIN_SERVER_COUNTER, p);
		}

		// The packs set only objName, so documents are looked up by the hash of that name.
		int objHash = HashUtil.hash(objName);
		SearchHit[] hits = EsDocs.await("counter-metric-" + today(), QueryBuilders.termQuery("objHash", objHash), 1);
		assertEquals(1, hits.length);
		assertEquals("TPS", hits[0].getSourceAsMap().get("counter"));
		assertEquals(10.0, ((Number) hits[0].getSourceAsMap().get("value")).doubleValue(), 0.001);
		hits = EsDocs.await("counter-5m-metric-" + today(), QueryBuilders.termQuery("objHash", objHash), 1);
		assertEquals(1, hits.length);
		assertEquals(30.0, ((Number) hits[0].getSourceAsMap().get("value")).doubleValue(), 0.001);
	}
}
