/*
 * Chooses a date-histogram bucket width from the length of a query range, giving wider buckets to
 * longer ranges.
 */
package tuna.server.db.elastic;

import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

public class DateHistogramIntervalManager {
	
	public DateHistogramInterval getHistogramInterval(long from, long to) {
		DateHistogramInterval result = null;
								
		// if period > 4 weeks
		if ((to - from) > 7 * 4 * 24 * 3600 * 1000L) {
			result = DateHistogramInterval.hours(10);
		} else if ((to - from) > 6 * 24 * 3600 * 1000L) {
			result = DateHistogramInterval.minutes(30);			
		} else if ((to - from) > 24 * 3600 * 1000L) {
			result = DateHistogramInterval.minutes(10);	
		} else if ((to - from) > 3600 * 1000L) {
			result = DateHistogramInterval.minutes(1);
		} else {
			result = DateHistogramInterval.seconds(30);
		}
		
		return result;
	}
}
