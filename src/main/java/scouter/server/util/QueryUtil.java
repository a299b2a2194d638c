package scouter.server.util;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import scouter.server.Logger;
import scouter.util.DateUtil;

/**
 * Logs the results of the Elasticsearch readers (print_es_query_result).
 */
public class QueryUtil {

	private static final ObjectMapper om = new ObjectMapper();

	/** The result as JSON (a String as it is). */
	public static void print(Object result) {
		try {
			Logger.println(result instanceof String ? result : om.writeValueAsString(result));
		} catch (Exception e) {
			Logger.println(String.valueOf(result));
		}
	}

	/** One line a row; the time column (epoch ms) is also shown as a date. */
	public static void printHistogramResultSet(List<Map<String, Object>> resultList, String timeKey) {
		for (Map<String, Object> row : resultList) {
			Object time = row.get(timeKey);
			if (time instanceof Number) {
				Logger.println(DateUtil.timestamp(((Number) time).longValue()) + " " + row);
			} else {
				Logger.println(String.valueOf(row));
			}
		}
	}
}
