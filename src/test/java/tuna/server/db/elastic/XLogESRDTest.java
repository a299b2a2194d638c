package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import scouter.db.elastic.vo.XLogTopologyVo;
import scouter.lang.args.TopTxSearchArgs;
import scouter.lang.args.XLogInfoSearchArgs;
import scouter.lang.pack.XLogPack;
import scouter.util.HashUtil;
import tuna.server.TestSettings;

/**
 * XLogs stored by XLogESWR (with their texts by TextESWR) read back as a list, a heat map, an
 * area chart, top-N services, a call tree, and by txid and gxid.
 */
public class XLogESRDTest {
	private static final int OBJ = 91001;
	// 2019-07-05 10:00:00 UTC
	private static final long T0 = 1562320800000L;
	private static final int ORDER = HashUtil.hash("/t9/order");
	private static final int STOCK = HashUtil.hash("/t9/stock");
	private static final int BOOM = HashUtil.hash("boom");

	private static XLogPack xlog(long txid, long gxid, long caller, int service, long endTime, int elapsed, int error) {
		XLogPack p = new XLogPack();
		p.objHash = OBJ;
		p.txid = txid;
		p.gxid = gxid;
		p.caller = caller;
		p.service = service;
		p.endTime = endTime;
		p.elapsed = elapsed;
		p.error = error;
		p.sqlCount = 1;
		p.sqlTime = elapsed / 5;
		p.apicallTime = 10;
		p.ipaddr = new byte[] { 127, 0, 0, 1 };
		return p;
	}

	@BeforeClass
	public static void store() throws Exception {
		TestSettings.configure();
		ReaderTestData.texts("service", "/t9/order", "/t9/stock");
		ReaderTestData.texts("error", "boom");
		XLogESWR.getInstance().add(xlog(11, 11, 0, ORDER, T0 + 1000, 500, 0));
		XLogESWR.getInstance().add(xlog(12, 11, 11, STOCK, T0 + 1100, 300, BOOM));
		XLogESWR.getInstance().add(xlog(13, 13, 0, ORDER, T0 + 5000, 2500, 0));
		ReaderTestData.await("xlog-info-20190705", "objHash", OBJ, 3);
	}

	private static XLogInfoSearchArgs args(long from, long to) {
		XLogInfoSearchArgs args = new XLogInfoSearchArgs();
		args.from = from;
		args.to = to;
		args.objList.add(OBJ);
		args.timeZone = "UTC";
		return args;
	}

	@Test
	public void readsWhatTheWriterStored() throws Exception {
		XLogESRD rd = new XLogESRD();

		// the list, slowest first, with texts from the text index
		List<Map<String, Object>> list = (List<Map<String, Object>>) rd.LoadXLogInfo(args(T0, T0 + 10000));
		assertEquals(3, list.size());
		assertEquals(Arrays.asList("13", "/t9/order", 2500), Arrays.asList(list.get(0).get("txid"), list.get(0).get("service"), list.get(0).get("elapsed")));
		assertEquals(Arrays.asList("/t9/stock", "boom", "127.0.0.1", 10),
				Arrays.asList(list.get(2).get("service"), list.get(2).get("errorMsg"), list.get(2).get("ipaddr"), list.get(2).get("apicallTime")));

		// heat map: 150 slots of 100 ms, each 50 elapsed buckets of 1 s; errors count negative
		List<Map<String, List>> xlog = (List<Map<String, List>>) rd.LoadXLogHistogram(args(T0, T0 + 15000)).get("xlog");
		assertEquals(150, xlog.size());
		Map<String, List> heat = new HashMap<String, List>();
		for (Map<String, List> slot : xlog) {
			heat.putAll(slot);
		}
		assertEquals(1, heat.get(String.valueOf(T0 + 1000)).get(0));
		assertEquals(-1, heat.get(String.valueOf(T0 + 1100)).get(0));
		assertEquals(1, heat.get(String.valueOf(T0 + 5000)).get(2));

		// area chart: average SQL time of the slot
		List<Map<String, Object>> area = (List<Map<String, Object>>) rd.LoadXLogHistogramAdditionalData(args(T0, T0 + 15000)).get("area");
		Map<String, Object> sqlAt1000 = ((List<Map<String, Object>>) area.get(0).get("val")).get(10);
		assertEquals(Arrays.asList(T0 + 1000, 100L), Arrays.asList(sqlAt1000.get("k"), sqlAt1000.get("v")));

		// top-N services by calls, named from their hashes
		TopTxSearchArgs top = new TopTxSearchArgs();
		top.from = T0;
		top.to = T0 + 10000;
		top.objList.add(OBJ);
		top.kind = 2;
		List<Map<String, Object>> topN = new ObjectMapper().readValue(rd.LoadTopNTransaction(top), List.class);
		assertEquals(Arrays.asList("/t9/order", 2, "1500"), Arrays.asList(topN.get(0).get("name"), topN.get(0).get("call"), topN.get(0).get("avgElapsed")));
		assertEquals(Arrays.asList("/t9/stock", 1), Arrays.asList(topN.get(1).get("name"), topN.get(1).get("call")));
		// by errors: only calls whose error is not 0 count
		top.kind = 3;
		topN = new ObjectMapper().readValue(rd.LoadTopNTransaction(top), List.class);
		assertEquals(Arrays.asList("/t9/stock", 1, "/t9/order", 0), Arrays.asList(topN.get(0).get("name"), topN.get(0).get("error"), topN.get(1).get("name"), topN.get(1).get("error")));

		// the call tree of gxid 11: tx 12 called by tx 11, starting 300 ms after it
		XLogTopologyVo root = rd.LoadTransactionDetail(11, T0 + 500);
		XLogTopologyVo child = root.getChildTxList().get(0);
		assertEquals(Arrays.asList("11", "/t9/order", 1, 2, 600L), Arrays.asList(root.getTxid(), root.getService(), root.getDepth(), root.getMaxDepth(), root.getTotalTime()));
		assertEquals(Arrays.asList("12", "Y", 2, 300L), Arrays.asList(child.getTxid(), child.getError(), child.getDepth(), child.getGapByGx()));
		// a gxid with no call stored gives an empty tree
		assertEquals(null, rd.LoadTransactionDetail(99, T0 + 500).getTxid());

		// by txid and by gxid
		List<Map<String, Object>> byTxid = (List<Map<String, Object>>) rd.LoadXLogInfoByTxid(12, T0 + 800);
		assertEquals("/t9/stock", byTxid.get(0).get("service"));
		List<Object> txids = new ArrayList<Object>();
		for (Map<String, Object> row : rd.LoadXLogInfoByGxid(new long[] { 11 }, T0 + 500)) {
			txids.add(row.get("txid"));
		}
		assertEquals(Arrays.asList("11", "12"), txids);
	}
}
