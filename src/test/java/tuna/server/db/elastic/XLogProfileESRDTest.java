/*
 * A single profile of six steps is stored and then read back through the reader. Setup registers
 * every text the steps refer to by hash, then waits until six documents, one per step, sit in
 * xlog-profile-20190706. The test checks the decoded steps, the time ratio and the error text from
 * readXLogProfile, then the SQL statistics from LoadTopNSQL and loadSQLTotalCount over a window of
 * one second either side of the profile time.
 */
package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import scouter.db.elastic.vo.ElapsedTimeRatioVo;
import scouter.db.elastic.vo.step.ApiStep;
import scouter.db.elastic.vo.step.DumpStep;
import scouter.db.elastic.vo.step.MethodStep;
import scouter.db.elastic.vo.step.SQLStep;
import scouter.db.elastic.vo.step.Step;
import scouter.lang.args.TopSqlSearchArgs;
import scouter.lang.args.XLogProfileSearchArgs;
import scouter.lang.pack.XLogProfilePack;
import scouter.lang.step.ApiCallStep;
import scouter.lang.step.SqlStep3;
import scouter.util.HashUtil;
import tuna.server.TestSettings;

/**
 * A profile stored by XLogProfileESWR read back as steps with their texts (looked up in the text
 * index), and its SQL as top-N statements.
 */
public class XLogProfileESRDTest {
	/**
	 * An object hash of its own, so waiting and reading see only this profile.
	 */
	private static final int OBJ = 91002;
	// 2019-07-06 10:00:00 UTC
	private static final long TIME = 1562407200000L;
	/**
	 * Dump messages put each stack text on its own line, ended with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	@BeforeClass
	public static void store() throws Exception {
		TestSettings.configure();
		// Texts go in before the profile, so the reader can turn each step's hash back into text.
		ReaderTestData.texts("method", "com.t9.Order.save()");
		ReaderTestData.texts("sql", "select * from t9");
		ReaderTestData.texts("error", "ORA-1");
		ReaderTestData.texts("apicall", "/stock/api");
		ReaderTestData.texts("stackelem", "at a.B.c()", "at d.E.f()");

		// The upstream step types are written fully qualified because the reader's step types
		// imported above share their simple names.
		scouter.lang.step.MethodStep method = new scouter.lang.step.MethodStep();
		method.hash = HashUtil.hash("com.t9.Order.save()");
		method.elapsed = 120;
		SqlStep3 sql = new SqlStep3();
		sql.index = 1;
		sql.start_time = 10;
		sql.hash = HashUtil.hash("select * from t9");
		sql.elapsed = 40;
		sql.param = "1";
		sql.error = HashUtil.hash("ORA-1");
		ApiCallStep api = new ApiCallStep();
		api.index = 2;
		api.hash = HashUtil.hash("/stock/api");
		api.elapsed = 30;
		api.opt = 1;
		api.address = "http://stock";
		scouter.lang.step.DumpStep dump = new scouter.lang.step.DumpStep();
		dump.index = 3;
		dump.threadName = "main";
		dump.stacks = new int[] { HashUtil.hash("at a.B.c()"), HashUtil.hash("at d.E.f()") };
		ApiCallStep noAddress = new ApiCallStep();
		noAddress.index = 5;
		noAddress.hash = HashUtil.hash("/stock/api");
		noAddress.elapsed = 5;
		// A dump with no stacks, index 4, sits after the full dump in the array; steps come back
		// in array order.
		scouter.lang.step.DumpStep emptyDump = new scouter.lang.step.DumpStep();
		emptyDump.index = 4;
		emptyDump.threadName = "idle";
		emptyDump.stacks = new int[0];

		XLogProfilePack pack = new XLogProfilePack();
		pack.time = TIME;
		pack.objHash = OBJ;
		pack.txid = 21;
		pack.service = HashUtil.hash("/t9/order");
		pack.elapsed = 120;
		// The method step keeps index 0, so the six steps have indexes 0 to 5.
		pack.profile = scouter.lang.step.Step.toBytes(new scouter.lang.step.Step[] { method, sql, api, dump, emptyDump, noAddress });
		XLogProfileESWR.getInstance().add(pack.time, pack.txid, pack.profile, pack);
		// Six documents: one per step.
		ReaderTestData.await("xlog-profile-20190706", "objHash", OBJ, 6);
	}

	@Test
	public void readsStepsWithTheirTexts() throws Exception {
		XLogProfileSearchArgs args = new XLogProfileSearchArgs();
		args.time = TIME;
		args.txid = 21;
		args.objHash = OBJ;
		// The error hash given in the arguments comes back as its text under "error".
		args.error = HashUtil.hash("ORA-1");
		Map<String, Object> profile = new XLogProfileESRD().readXLogProfile(args);

		List<Step> steps = (List<Step>) profile.get("profile");
		// The total is a Long, hence 6L.
		assertEquals(6L, profile.get("total"));
		assertEquals("com.t9.Order.save()", ((MethodStep) steps.get(0)).msg);
		SQLStep sql = (SQLStep) steps.get(1);
		assertEquals(Arrays.asList("select * from t9", "1", "ORA-1", 10), Arrays.asList(sql.sql, sql.param, sql.errText, sql.startTime));
		assertEquals("http://stock/stock/api", ((ApiStep) steps.get(2)).msg);
		assertEquals(true, ((DumpStep) steps.get(3)).msg.endsWith(NL + "at a.B.c()" + NL + "at d.E.f()" + NL));
		// Even with no stacks, the dump message still opens with its id and thread name.
		assertEquals(true, ((DumpStep) steps.get(4)).msg.startsWith("id: 0  name: idle"));
		// an API call sent without its address (opt 0) stores none
		assertEquals("/stock/api", ((ApiStep) steps.get(5)).msg);
		ElapsedTimeRatioVo ratio = (ElapsedTimeRatioVo) profile.get("ratio");
		// Ratio fields hold summed elapsed times: SQL 40, API 30 + 5 = 35.
		assertEquals(Arrays.asList(40.0, 35.0), Arrays.asList(ratio.sqlTime, ratio.apiTime));
		assertEquals("ORA-1", profile.get("error"));

		TopSqlSearchArgs top = new TopSqlSearchArgs();
		// The window spans the profile's time, so its one SQL step is counted.
		top.from = TIME - 1000;
		top.to = TIME + 1000;
		top.objList.add(OBJ);
		top.serviceHash = HashUtil.hash("/t9/order");
		Map<String, List<Map<String, Object>>> topN = new ObjectMapper().readValue(new XLogProfileESRD().LoadTopNSQL(top), Map.class);
		Map<String, Object> first = topN.get("result").get(0);
		// The single statement ran once at 40 ms; the maximum comes back as the text "40.0".
		assertEquals(Arrays.asList("select * from t9", 1, "40.0"), Arrays.asList(first.get("name"), first.get("call"), first.get("maxElapsed")));
		assertEquals(1, new XLogProfileESRD().loadSQLTotalCount(top));
	}
}
