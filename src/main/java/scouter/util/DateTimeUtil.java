package scouter.util;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date helpers for the Elasticsearch writers, readers and meters: daily index suffixes are UTC
 * days.
 */
public class DateTimeUtil {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** The UTC day of the given time, as yyyyMMdd. */
	public static String yyyymmdd_utc(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setTimeZone(UTC);
		return f.format(new Date(time));
	}

	/** The time in seconds, rounded down to a multiple of intervalSec. */
	public static long getRoundTime(long timeMillis, int intervalSec) {
		long sec = timeMillis / DateUtil.MILLIS_PER_SECOND;
		return sec - (sec % intervalSec);
	}

	/** The time rounded down to its hour, in milliseconds. */
	public static long getConvertHourTime(long timeMillis) {
		return timeMillis - (timeMillis % DateUtil.MILLIS_PER_HOUR);
	}

	/** The time as yyyy-MM-dd HH:mm:ss, in UTC. */
	public static String toDate(long timeMillis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(UTC);
		return f.format(new Date(timeMillis));
	}

	/**
	 * The daily index names (prefix + UTC yyyymmdd) of every UTC day from "from" to "to", or null
	 * when the range is empty.
	 */
	public static List<String> getSearchRangeTime(String prefix, long from, long to) {
		if (from > to) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		long lastDay = to - to % DateUtil.MILLIS_PER_DAY;
		for (long day = from - from % DateUtil.MILLIS_PER_DAY; day <= lastDay; day += DateUtil.MILLIS_PER_DAY) {
			list.add(prefix + yyyymmdd_utc(day));
		}
		return list;
	}

	/** The daily indices of a transaction that started at startTime: its UTC day and the next. */
	public static List<String> getSearchRangeTimeForTx(String prefix, long startTime) {
		return getSearchRangeTime(prefix, startTime, startTime + DateUtil.MILLIS_PER_DAY);
	}

	/**
	 * For a month (yyyyMM) in the given time zone: "from" and "to", its first and last millisecond,
	 * and "timeList", the daily indices that cover them.
	 */
	public static Map<String, Object> getSearchRangeTimeForVisitor(String prefix, String yyyymm, String timeZone) {
		YearMonth month = YearMonth.of(Integer.parseInt(yyyymm.substring(0, 4)), Integer.parseInt(yyyymm.substring(4, 6)));
		long from = month.atDay(1).atStartOfDay(ZoneId.of(timeZone)).toInstant().toEpochMilli();
		long to = month.plusMonths(1).atDay(1).atStartOfDay(ZoneId.of(timeZone)).toInstant().toEpochMilli() - 1;
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("from", from);
		m.put("to", to);
		m.put("timeList", getSearchRangeTime(prefix, from, to));
		return m;
	}
}
