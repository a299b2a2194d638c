package scouter.util;

import java.text.SimpleDateFormat;
import java.util.Date;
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
		long sec = timeMillis / 1000;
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
}
