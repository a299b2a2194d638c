/*
 * The API's Jetty is started through ApiClient, and three live agents are registered: two tomcats
 * and one linux host. Realtime counters are put into the collector before each test. Bodies
 * written with single quotes are posted, and the parsed answers are compared with the expected
 * rows. In each row the object hash sits under '24S' beside its counter values, and aggregate rows
 * come last. The system test also stores system links and waits for SystemObjectManager to see
 * them before it asks.
 */
package tuna.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scouter.lang.CounterKey;
import scouter.lang.TimeTypeEnum;
import scouter.lang.value.FloatValue;
import scouter.server.SystemObjectManager;
import scouter.server.core.cache.CounterCache;

import tuna.server.TestSettings;
import tuna.server.db.elastic.ObjectESWR;
import tuna.server.db.elastic.common.ElasticCommonDao;

/**
 * The API over HTTP on live collector objects and counters: how the handlers key, group and
 * aggregate the answers, and what a bad body gets.
 */
public class ApiHttpServerTest {
	/**
	 * Two tomcat objects and one linux host, with hashes that appear literally in the request
	 * bodies.
	 */
	private static final int T1 = 7101, T2 = 7102, H1 = 7103;

	/**
	 * Puts a realtime value in the collector's counter cache, as an agent's counter would.
	 */
	static void counter(int objHash, String counter, float value) {
		CounterCache.put(new CounterKey(objHash, counter, TimeTypeEnum.REALTIME), new FloatValue(value));
	}

	@BeforeClass
	public static void live() throws Exception {
		ApiClient.start();
		// Only T1 is also stored through ObjectESWR, which links it to the DEFAULT system.
		ObjectESWR.getInstance().addObject(ApiClient.agent(T1, "tomcat"));
		ApiClient.agent(T2, "tomcat");
		ApiClient.agent(H1, "linux");
	}

	/** The collector keeps realtime counters for a few seconds only. */
	@Before
	public void counters() {
		// TPS exists only on the tomcats and Cpu only on the host, so asking the wrong object
		// gives null.
		counter(T1, "TPS", 10);
		counter(T2, "TPS", 20);
		counter(H1, "Cpu", 50);
	}

	@Test
	public void countersGetAvgAndSumRowsByRequestType() throws Exception {
		// A01 averages: (10 + 20) / 2 = 15. A04 sums over 7101 and 7103, and 7103 has no TPS, so
		// its null is skipped and SUM is 10. A03 adds no aggregate row and leaves Cpu null on a
		// tomcat.
		Map<String, Object> m = ApiClient.call("/api", "[{'reqType':'A01','objHash':[7101,7102],'counter':['TPS'],'timeType':1},"
				+ "{'reqType':'A04','objHash':[7101,7103],'counter':['TPS'],'timeType':1},"
				+ "{'reqType':'A03','objHash':[7101],'counter':['TPS','Cpu'],'timeType':1}]");
		assertEquals(ApiClient.json("[{'24S':7101,'TPS':10.0},{'24S':7102,'TPS':20.0},{'AVG':{'TPS':15.0}}]"), m.get("A01"));
		assertEquals(ApiClient.json("[{'24S':7101,'TPS':10.0},{'24S':7103,'TPS':null},{'SUM':{'TPS':10.0}}]"), m.get("A04"));
		assertEquals(ApiClient.json("[{'24S':7101,'TPS':10.0,'Cpu':null}]"), m.get("A03"));
	}

	@Test
	public void customDashboardsAreKeyedByCounterAndKeepTheCountersFamily() throws Exception {
		// C00 answers go under "C00-" plus the counter. The TPS request names all three objects,
		// yet only the tomcats answer. The param asks for sum 30 and avg 15. The Cpu request has
		// no param and gets no aggregate row.
		Map<String, Object> m = ApiClient.call("/api", "[{'reqType':'C00','objHash':[7101,7102,7103],'counter':['TPS'],'timeType':1,'param':{'agg':'sum,avg'}},"
				+ "{'reqType':'C00','objHash':[7101,7102,7103],'counter':['Cpu'],'timeType':1}]");
		assertEquals(ApiClient.json("[{'24S':7101,'TPS':10.0},{'24S':7102,'TPS':20.0},{'AVG':{'TPS':15.0},'SUM':{'TPS':30.0}}]"), m.get("C00-TPS"));
		assertEquals(ApiClient.json("[{'24S':7103,'Cpu':50.0}]"), m.get("C00-Cpu"));
		// Exactly the two counter keys, nothing else.
		assertEquals(2, m.size());
	}

	@Test
	public void systemCodesAreGroupedBySystemOnApiOnly() throws Exception {
		ElasticCommonDao dao = new ElasticCommonDao();
		for (Object[] link : new Object[][] { { "SYS-A", T1 }, { "SYS-A", H1 }, { "SYS-B", T2 } }) {
			Map<String, Object> doc = new HashMap<String, Object>();
			doc.put("systemId", link[0]);
			doc.put("objectId", link[1]);
			// Ids follow "systemId:objectId", as ElasticCommonDaoTest uses them.
			dao.createOne("system-object", link[0] + ":" + link[1], doc);
		}
		// The manager picks the links up on its own, so the test polls instead of reading once.
		assertTrue(TestSettings.waitFor(() -> SystemObjectManager.getInstance().getObjectArrBySystemId("SYS-A").length == 2
				&& SystemObjectManager.getInstance().getObjectArrBySystemId("SYS-B").length == 1));
		// ObjectESWR links the objects it stores to the default system
		assertTrue(TestSettings.waitFor(() -> Arrays.stream(SystemObjectManager.getInstance().getObjectArrBySystemId("DEFAULT")).anyMatch(h -> h == T1)));
		// The waits above may outlast the counters put before the test, so they are put again.
		counters();

		String body = "[{'reqType':'S08','system':['SYS-A','SYS-B'],'counter':['TPS'],'timeType':1},{'reqType':'S01','system':['SYS-A'],'timeType':1}]";
		Object s08a = ApiClient.json("[{'24S':7101,'TPS':10.0},{'24S':7103,'TPS':null}]");
		// Object rows carry the address under '21S', the name under '22S' and liveness under
		// '18S'.
		Object s01a = ApiClient.json("[{'24S':7103,'21S':'127.0.0.1','22S':'/api-test/7103','55S':null,'56S':null,'18S':true}]");
		// /api answers a "system" list, one entry per system in request order, each with its id
		// and answers keyed by request type.
		List<?> systems = (List<?>) ApiClient.call("/api", body).get("system");
		assertEquals(2, systems.size());
		Map<?, ?> a = (Map<?, ?>) systems.get(0), b = (Map<?, ?>) systems.get(1);
		assertEquals("SYS-A", a.get("id"));
		// Compared as sets, since row order within a system is not fixed.
		assertEquals(new HashSet<Object>((List<?>) s08a), new HashSet<Object>((List<?>) ((Map<?, ?>) a.get("data")).get("S08")));
		assertEquals(s01a, ((Map<?, ?>) a.get("data")).get("S01"));
		// SYS-B has no S01, since S01 asked only for SYS-A.
		assertEquals(ApiClient.json("{'id':'SYS-B','data':{'S08':[{'24S':7102,'TPS':20.0}]}}"), b);

		// SaaS: no grouping, the first system answers under the request type
		Map<String, Object> sas = ApiClient.call("/sas", body);
		assertEquals(new HashSet<Object>((List<?>) s08a), new HashSet<Object>((List<?>) sas.get("S08")));
		assertEquals(s01a, sas.get("S01"));
	}

	@Test
	public void badBodiesAreAnsweredWithNothing() throws Exception {
		// A truncated body and a body that is not an array get empty text on all three paths.
		for (String path : new String[] { "/api", "/sas", "/docker" }) {
			assertEquals(path, "", ApiClient.post(path, "[{'reqType':"));
			assertEquals(path, "", ApiClient.post(path, "42"));
		}
		// /docker answers an empty object when the array holds an A01 without objects plus a
		// number.
		assertEquals(ApiClient.json("{}"), ApiClient.call("/docker", "[{'reqType':'A01'}, 1]"));
		// a bad request object is skipped on /api, and spoils the whole body on /sas
		String body = "[{'reqType':'A01','objHash':'x'},{'reqType':'A03','objHash':[7102],'counter':['TPS'],'timeType':1}]";
		// The A01 with 'x' as objHash is dropped, and A03 still answers.
		assertEquals(ApiClient.json("{'A03':[{'24S':7102,'TPS':20.0}]}"), ApiClient.call("/api", body));
		assertEquals("", ApiClient.post("/sas", body));
	}
}
