/*
 * Exercises the /api codes that answer from live in-memory state. Counters go straight into
 * CounterCache as realtime values and alerts into AlertCache, and the three objects are registered
 * once per class before any test runs. Each test posts one JSON array of requests and compares
 * each code's answer by its key. Heatmap meterings are fed one XLog and one end-user record. The
 * settings test saves the config text over HTTP and reads it back.
 */
package scouter.server.http.processor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import scouter.lang.AlertLevel;
import scouter.lang.CounterKey;
import scouter.lang.TimeTypeEnum;
import scouter.lang.pack.AlertPack;
import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.XLogPack;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.FloatValue;
import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.lang.value.Value;
import scouter.server.Configure;
import scouter.server.core.cache.AlertCache;
import scouter.server.core.cache.CounterCache;

import tuna.server.EsnecilReader_1_3;
import tuna.server.Main;
import tuna.server.TestSettings;
import tuna.server.counter.heatmap.HeatMapMeteringManager;
import tuna.server.http.ApiClient;

/**
 * The processors that answer from what the collector holds live (objects, counters, alerts,
 * heatmaps, settings, licence), each family over HTTP.
 */
public class LiveProcessorsTest {
	/**
	 * One linux host and two tomcat servers; the request bodies spell these hashes as 7201, 7202
	 * and 7203.
	 */
	private static final int HOST = 7201, WAS = 7202, WAS2 = 7203;

	static void counter(int objHash, String counter, Value value) {
		CounterCache.put(new CounterKey(objHash, counter, TimeTypeEnum.REALTIME), value);
	}

	/**
	 * Backdates the alert by age milliseconds so a test can place it outside the alert summing
	 * window; objType is always tomcat.
	 */
	static void alert(int objHash, byte level, String title, long age) {
		AlertPack p = new AlertPack();
		p.time = System.currentTimeMillis() - age;
		p.objHash = objHash;
		p.objType = "tomcat";
		p.level = level;
		p.title = title;
		p.message = title;
		AlertCache.put(p);
	}

	/**
	 * Runs once for the class: it starts the API client and registers each object with its type,
	 * which the per-object codes rely on.
	 */
	@BeforeClass
	public static void live() throws Exception {
		ApiClient.start();
		ApiClient.agent(HOST, "linux");
		ApiClient.agent(WAS, "tomcat");
		ApiClient.agent(WAS2, "tomcat");
	}

	@Test
	public void dashboardsAndCountsFromTheCounters() throws Exception {
		counter(HOST, "55S", new FloatValue(30));
		counter(WAS, "12S", new FloatValue(5));
		counter(WAS, "07T", new DecimalValue(101));
		counter(WAS, "10U", new DecimalValue(4));
		// 53T is a list; D02 reports it as 6, the sum 1 + 2 + 3.
		counter(WAS, "53T", new ListValue().add(new DecimalValue(1)).add(new DecimalValue(2)).add(new DecimalValue(3)));
		// 01E is 3 on one server and 4 on the other, which E01 adds up to 7.
		counter(WAS, "01E", new DecimalValue(3));
		counter(WAS2, "01E", new DecimalValue(4));
		// E02 merges the maps key by key: KR becomes 1.5 + 2 = 3.5, and US comes only from the
		// second server as 1.0.
		MapValue kr = new MapValue();
		kr.put("KR", new FloatValue(1.5f));
		counter(WAS, "02E", kr);
		MapValue us = new MapValue();
		us.put("KR", new FloatValue(2));
		us.put("US", new FloatValue(1));
		counter(WAS2, "02E", us);
		// 02T is index 1 as a percentage of index 0: none of a zero
		counter(WAS, "02T", new ListValue().add(new DecimalValue(0)).add(new DecimalValue(50)));

		Map<String, Object> m = ApiClient.call("/api", "[{'reqType':'D01','objHash':[7201,7202],'timeType':1},"
				+ "{'reqType':'D02','objHash':[7201,7202],'timeType':1},"
				+ "{'reqType':'A23','objHash':[7201,7202,7203],'counter':['07T','10U','99X'],'timeType':1},"
				+ "{'reqType':'E01','objHash':[7202,7203],'counter':['01E'],'timeType':1},"
				+ "{'reqType':'E02','objHash':[7202,7203],'counter':['02E'],'timeType':1},"
				+ "{'reqType':'A02','objHash':[7202],'counter':['02T'],'timeType':1}]");
		// Both dashboard codes get both hashes, yet D01 answers only for the linux host and D02
		// only for the tomcat server; 56S was never stored, so it is null.
		assertEquals(ApiClient.json("[{'24S':7201,'21S':'127.0.0.1','22S':'/api-test/7201','55S':30.0,'56S':null,'18S':true}]"), m.get("D01"));
		assertEquals(ApiClient.json("[{'24S':7202,'21S':'127.0.0.1','22S':'/api-test/7202','12S':5.0,'07T':101,'53T':6,'18S':true}]"), m.get("D02"));
		// the host is left out, the second server has no counters: 07T averages to 50, 10U sums to 4
		assertEquals(ApiClient.json("[{'07T':50,'10U':4}]"), m.get("A23"));
		assertEquals(ApiClient.json("[{'01E':7}]"), m.get("E01"));
		assertEquals(ApiClient.json("[{'KR':3.5,'US':1.0}]"), m.get("E02"));
		assertEquals(ApiClient.json("[{'24S':7202,'02T':null}]"), m.get("A02"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void alertsOfTheObjects() throws Exception {
		// D04 counts only WAS's recent alerts, one error and one warning; the fatal alert belongs
		// to another object.
		alert(WAS, AlertLevel.ERROR, "e1", 0);
		alert(WAS, AlertLevel.WARN, "w1", 0);
		alert(WAS2, AlertLevel.FATAL, "other", 0);
		// older than alert_sum_interval (5 minutes): neither counted nor recent
		alert(WAS, AlertLevel.ERROR, "old", 6 * 60000);
		Map<String, Object> m = ApiClient.call("/api", "[{'reqType':'D04','objHash':[7202]},{'reqType':'D07','objHash':[7202]},"
				+ "{'reqType':'A20','objHash':[7202],'param':{'loop':0,'index':0}}]");
		assertEquals(ApiClient.json("[{'err':1,'warn':1,'interval':5}]"), m.get("D04"));
		List<Map<String, Object>> recent = (List<Map<String, Object>>) ((List<Map<String, Object>>) m.get("D07")).get(0).get("alert");
		// D07 lists the recent alerts in the order they were put into the cache.
		assertEquals(Arrays.asList("e1", "w1"), recent.stream().map(a -> a.get("title")).collect(Collectors.toList()));

		// from the position A20 gave, the next poll gets only the newer alerts
		Map<String, Object> at = ((List<Map<String, Object>>) m.get("A20")).get(0);
		// A20 returns only the current position (loop and index), not the alerts before it.
		assertFalse(at.containsKey("alert"));
		alert(WAS, AlertLevel.INFO, "later", 0);
		// H14 resumes from that position and returns only what came after it, here the single
		// later alert.
		m = ApiClient.call("/api", "{'reqType':'H14','objHash':[7202],'param':{'loop':" + at.get("loop") + ",'index':" + at.get("index") + "}}");
		List<Map<String, Object>> later = (List<Map<String, Object>>) ((List<Map<String, Object>>) m.get("H14")).get(0).get("alert");
		assertEquals(1, later.size());
		assertEquals("later", later.get(0).get("title"));
	}

	@Test
	public void heatmapsOfTheMeterings() throws Exception {
		long now = System.currentTimeMillis();
		XLogPack x = new XLogPack();
		x.objHash = WAS;
		x.endTime = now;
		x.elapsed = 100;
		x.error = 1;
		HeatMapMeteringManager.getHeatMapMetering("server").add(x);
		EndUserPack e = new EndUserPack();
		e.objHash = WAS;
		e.endTime = now;
		e.elapsedTime = 100;
		HeatMapMeteringManager.getHeatMapMetering("e2e").add(e);
		// Both codes take a ten second window ending now, which covers the records' end time.
		String body = "[{'reqType':'A22','objHash':[7202],'param':{'xlogFromTime':" + (now - 10000) + ",'xlogToTime':" + now + "}},"
				+ "{'reqType':'E07','objHash':[7202],'param':{'xlogFromTime':" + (now - 10000) + ",'xlogToTime':" + now + "}}]";
		// an error bucket counts negative
		assertTrue(TestSettings.waitFor(() -> ApiClient.post("/api", body).replaceAll("\\s", "").matches(".*\"A22\":\\[\\{\"\\d+\":\\[[0,]*-1[0,]*\\]\\}\\].*")));
		// The end-user record has no error, so its bucket holds 1; the pattern allows any number
		// of empty buckets around the filled one, and the poll waits for the metering to show it.
		assertTrue(TestSettings.waitFor(() -> ApiClient.post("/api", body).replaceAll("\\s", "").matches(".*\"E07\":\\[\\{\"\\d+\":\\[[0,]*1[0,]*\\]\\}\\].*")));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void serverConfigLicenceAndAgentCommands() throws Exception {
		// The saved text is the current config plus one comment line, so the settings keep their
		// values and C01 must return the text exactly.
		String text = Configure.getInstance().loadText() + "\n# saved over http\n";
		// ObjectMapper quotes the text and escapes its newlines so it fits into the request as a
		// JSON string.
		Map<String, Object> m = ApiClient.call("/api", "{'reqType':'C02','param':{'serverConfig':" + new ObjectMapper().writeValueAsString(text) + "}}");
		assertEquals(ApiClient.json("[{'result':'success'}]"), m.get("C02"));
		Map<String, Object> conf = ((List<Map<String, Object>>) ApiClient.call("/api", "{'reqType':'C01'}").get("C01")).get(0);
		assertEquals(text, conf.get("serverConfig"));
		assertTrue(((List<Map<String, Object>>) conf.get("configTable")).contains(ApiClient.json("{'key':'net_tcp_listen_port','value':6100,'default':6100}")));
		// the extension's settings in the same table
		assertTrue(((List<Map<String, Object>>) conf.get("configTable")).contains(ApiClient.json("{'key':'alert_sum_interval','value':5,'default':5}")));

		// The licence reader is set before C05 asks for the licence state, which comes back false.
		Main.esnReader = EsnecilReader_1_3.getInstance();
		Map<String, Object> licence = ((List<Map<String, Object>>) ApiClient.call("/api", "{'reqType':'C05'}").get("C05")).get(0);
		assertEquals(false, licence.get("state"));

		// the object's agent is not connected: no answer from it, C04 reports fail
		m = ApiClient.call("/api", "[{'reqType':'C03','objHash':[7202]},{'reqType':'C04','objHash':[7202],'param':{'agentConfig':'x=1'}},"
				+ "{'reqType':'A98','objHash':[7202]},{'reqType':'A99','objHash':[7202],'param':{'id':1}}]");
		// 7202 is registered, but no agent link serves it, so the agent codes return a message, a
		// failure or empty lists.
		assertEquals(ApiClient.json("{'C03':[{'msg':'Agent Not Running'}],'C04':[{'result':'fail'}],'A98':[],'A99':[]}"), m);
	}
}
