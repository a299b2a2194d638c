/*
 * Stores xlogs, a profile, texts and a counter through the elastic writers once for the class,
 * then checks the stored-data /api codes against them. After each write, the setup waits until
 * ReaderTestData sees the documents in their daily index. The two xlogs share gxid 21, and the
 * second names the first as its caller, which the tree and global-transaction codes use. Each test
 * posts one array of requests, most of them over a ten second range starting at T0.
 */
package scouter.server.http.processor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import scouter.lang.pack.PerfCounterPack;
import scouter.lang.pack.TextPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.step.SqlStep3;
import scouter.lang.step.Step;
import scouter.lang.value.FloatValue;
import scouter.util.HashUtil;

import tuna.server.db.elastic.ReaderTestData;
import tuna.server.db.elastic.RealtimeCounterESWR;
import tuna.server.db.elastic.TextESWR;
import tuna.server.db.elastic.XLogESWR;
import tuna.server.db.elastic.XLogProfileESWR;
import tuna.server.http.ApiClient;

/**
 * The processors that answer from what the writers stored (xlogs, profiles, counters, texts), over
 * HTTP: the xlog retrieval codes and the ad hoc codes.
 */
@SuppressWarnings("unchecked")
public class StoredProcessorsTest {
	/**
	 * Object hash of the stored xlogs and profile; the request bodies spell it as 92001.
	 */
	private static final int OBJ = 92001;
	/**
	 * Counter object name; the counter is stored under this name and queried by its hash.
	 */
	private static final String HOST = "/t8host/counter";
	// 2019-07-08 10:00:00 UTC
	private static final long T0 = 1562580000000L;
	/**
	 * The service hash is the same hash the text "/t8/order" is stored under, so readers can turn
	 * it back into the name.
	 */
	private static final int ORDER = HashUtil.hash("/t8/order");

	/**
	 * Every xlog gets gxid 21, service ORDER, object OBJ and a loopback address; only txid,
	 * caller, end time, elapsed and userid vary.
	 */
	private static void xlog(long txid, long caller, long endTime, int elapsed, long userid) {
		XLogPack p = new XLogPack();
		p.objHash = OBJ;
		p.txid = txid;
		p.gxid = 21;
		p.caller = caller;
		p.service = ORDER;
		p.endTime = endTime;
		p.elapsed = elapsed;
		p.userid = userid;
		p.ipaddr = new byte[] { 127, 0, 0, 1 };
		XLogESWR.getInstance().add(p);
	}

	/**
	 * Writes the text under its hash and blocks until a text-info document with that hash is
	 * readable, so later lookups by hash find it.
	 */
	private static void text(String div, String text) throws Exception {
		TextESWR.getInstance().add(null, div, HashUtil.hash(text), text, new TextPack(div, HashUtil.hash(text), text));
		ReaderTestData.await("text-info", "hash", HashUtil.hash(text), 1);
	}

	@BeforeClass
	public static void store() throws Exception {
		ApiClient.start();
		text("service", "/t8/order");
		text("sql", "select * from t8");
		xlog(21, 0, T0 + 1000, 500, 7);
		xlog(22, 21, T0 + 1100, 300, 8);
		// Waits until both xlogs are readable in the daily index for T0's day.
		ReaderTestData.await("xlog-info-20190708", "objHash", OBJ, 2);

		SqlStep3 sql = new SqlStep3();
		sql.hash = HashUtil.hash("select * from t8");
		sql.elapsed = 40;
		XLogProfilePack profile = new XLogProfilePack();
		profile.time = T0 + 1000;
		profile.objHash = OBJ;
		profile.txid = 21;
		profile.service = ORDER;
		// The profile is a single SQL step whose hash matches the stored sql text, and X12 turns
		// it back into the statement.
		profile.profile = Step.toBytes(new Step[] { sql });
		XLogProfileESWR.getInstance().add(profile.time, profile.txid, profile.profile, profile);
		ReaderTestData.await("xlog-profile-20190708", "objHash", OBJ, 1);

		PerfCounterPack counters = new PerfCounterPack();
		counters.objName = HOST;
		counters.time = T0;
		counters.put("TPS", new FloatValue(2.5f));
		RealtimeCounterESWR.getInstance().add(counters);
		// The counter document is keyed by the hash of the object name, the same hash that C06 and
		// C13 send as objHash.
		ReaderTestData.await("counter-metric-20190708", "objHash", HashUtil.hash(HOST), 1);
	}

	@Test
	public void xlogsAreRetrieved() throws Exception {
		String range = "'from':" + T0 + ",'to':" + (T0 + 10000);
		// X02 and X11 take a start time before the xlogs end; X12 takes the profile's exact time
		// and txid.
		Map<String, Object> m = ApiClient.call("/api", "[{'reqType':'X01','objHash':[92001],'param':{" + range + "}},"
				+ "{'reqType':'X02','param':{'txid':'22','startTime':" + (T0 + 800) + "}},"
				+ "{'reqType':'X11','param':{'gxid':['21'],'startTime':" + (T0 + 500) + "}},"
				+ "{'reqType':'X12','param':{'time':" + (T0 + 1000) + ",'txid':21,'objHash':92001}}]");
		List<Map<String, Object>> list = (List<Map<String, Object>>) m.get("X01");
		// X01 returns both xlogs, with txid as a string and the service hash turned into its name.
		assertEquals(Arrays.asList("21", "/t8/order", 500), Arrays.asList(list.get(0).get("txid"), list.get(0).get("service"), list.get(0).get("elapsed")));
		assertEquals(2, list.size());
		assertEquals("22", ((List<Map<String, Object>>) m.get("X02")).get(0).get("txid"));
		// X11 finds both transactions through their shared gxid.
		assertEquals(2, ((List<?>) m.get("X11")).size());
		Map<String, Object> profile = ((List<Map<String, Object>>) m.get("X12")).get(0);
		assertEquals("select * from t8", ((List<Map<String, Object>>) profile.get("profile")).get(0).get("sql"));
	}

	@Test
	public void adhocCodesAnswerFromTheReaders() throws Exception {
		String range = "'from':" + T0 + ",'to':" + (T0 + 10000);
		Map<String, Object> m = ApiClient.call("/api", "[{'reqType':'C06','objHash':[" + HashUtil.hash(HOST) + "],'counter':['TPS'],"
				+ "'param':{" + range + ",'columnList':['counter','value']}},"
				+ "{'reqType':'C25','objHash':[92001],'param':{" + range + ",'kind':2}},"
				+ "{'reqType':'C27','param':{'gxid':21,'startTime':" + (T0 + 500) + "}},"
				+ "{'reqType':'C30','objHash':[92001],'param':{" + range + "}},"
				+ "{'reqType':'C32','objHash':[92001],'param':{'targetMonth':'201907','timeZone':'UTC'}},"
				+ "{'reqType':'C34','param':{'div':'service','hash':" + ORDER + "}},"
				+ "{'reqType':'C98'},{'reqType':'C13','objHash':[" + HashUtil.hash(HOST) + "],'counter':['TPS'],'param':{" + range + "}}]");
		assertEquals(ApiClient.json("[{'counter':'TPS','value':'2.5'}]"), m.get("C06"));
		Map<String, Object> top = ((List<Map<String, Object>>) m.get("C25")).get(0);
		// C25 groups by service; both xlogs ran /t8/order, so its call count is 2.
		assertEquals(Arrays.asList("/t8/order", 2), Arrays.asList(top.get("name"), top.get("call")));
		Map<String, Object> tree = ((List<Map<String, Object>>) m.get("C27")).get(0);
		// Transaction 22 is listed under 21 because its caller is 21.
		assertEquals("22", ((List<Map<String, Object>>) tree.get("childTxList")).get(0).get("txid"));
		assertEquals(Arrays.asList(1), m.get("C30"));
		Map<String, Object> month = ((List<Map<String, Object>>) m.get("C32")).get(0);
		// Both xlogs fall on T0's day, so that day's slot, index 7, holds 2.
		assertEquals(2, ((List<?>) month.get("pureDayValueList")).get(7));
		assertEquals(Arrays.asList("/t8/order"), m.get("C34"));
		assertTrue(((List<?>) m.get("C98")).get(0) instanceof Number);
		// One stored TPS value of 2.5 makes min, max, avg and sum all 2.5 with a count of 1, and
		// the values come back as strings.
		assertEquals(ApiClient.json("[{'objHash':" + HashUtil.hash(HOST) + ",'counter':'TPS','count':1,'min':'2.5','max':'2.5','avg':'2.5','sum':'2.5'}]"), m.get("C13"));
	}
}
