package tuna.server.db.elastic;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import scouter.lang.pack.XLogPack;
import tuna.server.TestSettings;

/**
 * Visitors of a month from the users of XLogs stored by XLogESWR: per hour and per day (summed
 * hours), and distinct per whole day.
 */
public class VisitorESRDTest {
	private static final int OBJ = 91004;
	// 2019-07-10 10:00:00 UTC
	private static final long T = 1562752800000L;
	private static final long HOUR = 3600 * 1000L;
	// 2099-01-10 10:00:00 UTC, from an agent whose clock runs ahead
	private static final long FUTURE = 4071722400000L;

	private static void visit(long txid, long userid, long endTime) {
		XLogPack p = new XLogPack();
		p.objHash = OBJ;
		p.txid = txid;
		p.userid = userid;
		p.endTime = endTime;
		p.ipaddr = new byte[] { 127, 0, 0, 1 };
		XLogESWR.getInstance().add(p);
	}

	@BeforeClass
	public static void store() throws Exception {
		TestSettings.configure();
		visit(41, 100, T);
		visit(42, 100, T + HOUR);
		visit(43, 200, T + HOUR + 60000);
		visit(44, 0, T + HOUR); // no user
		visit(45, 300, FUTURE);
		ReaderTestData.await("xlog-info-20190710", "objHash", OBJ, 4);
		ReaderTestData.await("xlog-info-20990110", "objHash", OBJ, 1);
	}

	@Test
	public void visitorsOfAMonth() throws Exception {
		Map<String, Object> month = new VisitorESRD().retrieveVisitorMonthly("201907", Arrays.asList(OBJ), "UTC");

		List<Long> days = (List<Long>) month.get("dayValueList");
		assertEquals(31, days.size());
		// the 10th: one user at 10h, two at 11h; two distinct users in the day
		assertEquals(3L, (long) days.get(9));
		List<Long> tenth = ((List<List<Long>>) month.get("hourValueList")).get(9);
		assertEquals(Arrays.asList(1L, 2L), tenth.subList(10, 12));
		assertEquals(2L, (long) ((List<Long>) month.get("pureDayValueList")).get(9));
		// 2019-07-10 was a Wednesday
		assertEquals(3L, (long) ((List<Long>) month.get("dayOfWeekList")).get(3));
		assertEquals(3L, ((Map<String, Object>) month.get("overview")).get("maxVisitor"));

		// a month that has not begun has no day yet
		month = new VisitorESRD().retrieveVisitorMonthly("209901", Arrays.asList(OBJ), "UTC");
		assertEquals(Arrays.asList(), month.get("dayValueList"));
		assertEquals("0", ((Map<String, Object>) month.get("overview")).get("avgVisitor"));
	}
}
