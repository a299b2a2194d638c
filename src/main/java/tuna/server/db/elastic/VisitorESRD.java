/*
 * Reads monthly visitor statistics from Elasticsearch for a set of objHash values.
 * retrieveVisitorMonthly runs an hourly date histogram of distinct userid values over the month
 * and cuts the hourly buckets into 24-bucket days. From those days it derives daily totals,
 * weekday totals and an overview of average, maximum, peak weekday and peak hour slot, then calls
 * retrievePureVisitorMonthly for a daily histogram of distinct userid values. Both queries build
 * the same range, filter and index list from DateTimeUtil for the month and time zone, and both
 * drop buckets later than the current time. getPureVisitor spreads a map of timestamps over time
 * slots; main runs a sample monthly query and closes the shared connection.
 */
package tuna.server.db.elastic;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.ExtendedBounds;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.metrics.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedCardinality;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import scouter.config.CommonConfigure;
import scouter.server.Logger;
import scouter.server.util.QueryUtil;
import scouter.util.DateTimeUtil;

public class VisitorESRD {
    private CommonConfigure conf;
    /**
     * Formats the daily average with no grouping separators and at most one fraction digit; both
     * settings are applied in the constructor.
     */
    NumberFormat nf = NumberFormat.getInstance();

    public VisitorESRD() {
        conf = CommonConfigure.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(1);
    }

    /**
     * targetMonth is read as yyyyMM: it feeds the range lookup and, with "01" appended, the
     * weekday calculation. Returns an empty map when no index list is found, and also when the
     * response lacks the time aggregation. Otherwise the map holds the hourly and daily series,
     * the weekday list, the overview and the daily distinct list.
     */
    public Map<String, Object> retrieveVisitorMonthly(String targetMonth, List<Integer> objList, String timeZone) throws Exception {
        Map<String, Object> dateParam = DateTimeUtil.getSearchRangeTimeForVisitor("xlog-info-", targetMonth, timeZone);
        // from and to come back as values whose string form parses as a long; they bound both the
        // range filter and the histogram.
        long from = Long.parseLong(dateParam.get("from").toString());
        long to = Long.parseLong(dateParam.get("to").toString());

        List<String> timeIndexList = (List<String>) dateParam.get("timeList");
        // A null index list means there is nothing to search, so an empty map is returned before
        // any request is built.
        if (timeIndexList == null) {
            return new HashMap<>();
        }

        String[] indexes = timeIndexList.toArray(new String[timeIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(indexes);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

        // Keeps documents whose endTime lies in [from, to] inclusive and whose objHash is in
        // objList, and drops those with userid 0 so they do not count as visitors.
        QueryBuilder queryBuilder
                = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("endTime").gte(from).lte(to))
                .filter(QueryBuilders.termsQuery("objHash", objList))
                .mustNot(QueryBuilders.matchQuery("userid", 0));

        DateHistogramAggregationBuilder histogramBuilder = AggregationBuilders.dateHistogram("time");
        histogramBuilder.dateHistogramInterval(DateHistogramInterval.hours(1)); //hours
        // Extended bounds with minDocCount 0 make the response hold a bucket for every hour from
        // from to to, even empty hours, which keeps each run of 24 buckets aligned with one day
        // below. Unlike the daily query, no time zone is set on this histogram.
        histogramBuilder.field("endTime").extendedBounds(new ExtendedBounds(from, to));
        histogramBuilder.minDocCount(0);
        // Each hour bucket carries the distinct count of userid, so a user seen in two hours is
        // counted in both.
        CardinalityAggregationBuilder cardinalityAggregation = AggregationBuilders.cardinality("agg").field("userid");
        histogramBuilder.subAggregation(cardinalityAggregation);

        sourceBuilder.query(queryBuilder)
                .fetchSource(false)
                .aggregation(histogramBuilder)
                .size(0)
                .timeout(new TimeValue(60, TimeUnit.SECONDS));

        if (conf.print_es_query) {
            Logger.println(sourceBuilder.toString());
        }

        // LENIENT_EXPAND_OPEN ignores indices that do not exist, so a month with missing daily
        // indices still returns results from the rest.
        searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);

        RestHighLevelClient client = ConnectionManager.getInstance().getClient();
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

        Map<String, Object> result = new HashMap<>();
        List<List<Long>> hourTimeList = new ArrayList<>();
        List<List<Long>> hourValueList = new ArrayList<>();
        List<Long> dayTimeList = new ArrayList<>();
        List<Long> dayValueList = new ArrayList<>();
        if (searchResponse.getAggregations() == null) {
            return result;
        } else {
            if (!searchResponse.getAggregations().getAsMap().containsKey("time")) {
                return result;
            }
        }
        ParsedDateHistogram pdh = (ParsedDateHistogram) searchResponse.getAggregations().getAsMap().get("time");
        List<? extends Histogram.Bucket> bucketList = pdh.getBuckets();
        // index is the bucket's position within the current day, totalCountIndex its position
        // within the whole list, count the running sum for the current day and timeIndex the key
        // of that day's first bucket.
        int index = 0;
        int totalCountIndex = 0;
        long count = 0;
        long timeIndex = 0;
        long totalCount = 0;
        long maxCount = 0;
        long currentTime = System.currentTimeMillis();
        boolean runFlag = true;

        List<Long> innerHourTimeList = null;
        List<Long> innerHourValueList = null;

        for (Histogram.Bucket bucket : bucketList) {
            // The bucket key string is parsed as epoch milliseconds.
            Long time = Long.parseLong(bucket.getKeyAsString());

            //미래시점 제외
            if (time > currentTime) {
                // Once set false the flag is never reset, and the else branch below leaves the
                // loop on that same bucket.
                runFlag = false;
            }
            ParsedCardinality pc = (ParsedCardinality) bucket.getAggregations().get("agg");
            Long value = pc.getValue();
            if (runFlag) {
                if (index == 0) {
                    timeIndex = time; //첫번째 시간
                    innerHourTimeList = new ArrayList<>();
                    innerHourValueList = new ArrayList<>();
                }
                // Trace: buckets 0 to 23 fill the first day. Bucket 24 reaches the else branch,
                // closes the day, restarts the lists with itself and sets index to 0, which the
                // increment below turns into 1. Buckets 25 to 47 then fill positions 1 to 23 and
                // bucket 48 closes the second day. A full day thus has 24 values, and its total is
                // a sum of hourly distinct counts, not a distinct count for the day.
                if (index < 24) {
                    count += value;//1시간 값
                    innerHourTimeList.add(time);
                    innerHourValueList.add(value);
                } else {
                    dayTimeList.add(timeIndex);
                    dayValueList.add(count);
                    //초기화
                    index = 0;
                    count = value;
                    timeIndex = time;

                    hourTimeList.add(innerHourTimeList);
                    hourValueList.add(innerHourValueList);
                    innerHourTimeList = new ArrayList<>();
                    innerHourValueList = new ArrayList<>();
                    innerHourTimeList.add(time);
                    innerHourValueList.add(value);
                }
                //마지막 값
                if (totalCountIndex == bucketList.size() - 1) {
                    System.out.println(timeIndex + ":" + count);
                    dayTimeList.add(timeIndex);
                    dayValueList.add(count);
                    hourTimeList.add(innerHourTimeList);
                    hourValueList.add(innerHourValueList);
                    innerHourTimeList = new ArrayList<>();
                    innerHourValueList = new ArrayList<>();
                }
                index++;
                totalCountIndex++;
            } else {
                // A month that starts after now has no day to close.
                if (innerHourTimeList != null) {
                    // When the loop stops on a future bucket, the day in progress is closed here
                    // with only its past hours, so today's total is partial.
                    dayTimeList.add(timeIndex);
                    dayValueList.add(count);
                    hourTimeList.add(innerHourTimeList);
                    hourValueList.add(innerHourValueList);
                }
                break;
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // The month's first day decides the weekday of day index 0; the parse uses the JVM's
        // default time zone.
        Date date = df.parse(targetMonth + "01");
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        //요일 재 집계
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1;

        // All seven keys start at 0, so the TreeMap later yields exactly seven values in key
        // order, Sunday first.
        TreeMap<Integer, Long> dayOfWeekMap = new TreeMap<>();
        for (int i = 0; i < 7; i++) dayOfWeekMap.put(i, 0L);
        for (int i = 0; i < dayValueList.size(); i++) {
            // week runs from 0 for Sunday to 6 for Saturday, since Calendar numbers Sunday as 1.
            // If the first is a Wednesday, week is 3 and day index 5 falls on (3 + 5) % 7 = 1,
            // Monday.
            int val = (week + i) % 7;
            long l = dayOfWeekMap.get(val);
            dayOfWeekMap.put(val, l + dayValueList.get(i));
            // The same pass sums all daily totals for the average and keeps the largest daily
            // total.
            totalCount += dayValueList.get(i);
            if (maxCount < dayValueList.get(i)) {
                maxCount = dayValueList.get(i);
            }
        }
        List<Long> dayOfWeekList = new ArrayList<>();
        Set<Integer> keySet = dayOfWeekMap.keySet();
        for (Integer key : keySet) {
            dayOfWeekList.add(dayOfWeekMap.get(key));
        }

        Map<String, Object> overviewMap = new HashMap<>();
        // For example, 100/3 formats as "33.3". It is 0 when no day was collected.
        overviewMap.put("avgVisitor", nf.format(dayTimeList.isEmpty() ? 0 : (double) totalCount / dayTimeList.size())); //일평균
        // The largest daily total, or 0 when no day was collected.
        overviewMap.put("maxVisitor", maxCount); //최대 방문자수

        //최대 방문자 요일
        int maxPeakDay = 0;
        // The strict comparison keeps the earliest weekday on a tie and leaves avgPeakDay at 0,
        // Sunday, when every weekday total is 0.
        long maxPeakDayCount = 0;
        Set<Integer> set = dayOfWeekMap.keySet();
        for (Integer key : set) {
            long tempCount = dayOfWeekMap.get(key);
            if (tempCount > maxPeakDayCount) {
                maxPeakDay = key;
                maxPeakDayCount = tempCount;
            }
        }
        overviewMap.put("avgPeakDay", maxPeakDay); //평균 피크 요일

        //시간대
        Map<Integer, List<Long>> avgPeakMap = new HashMap<>();

        // Groups hourly values by their position j within each day, so key 0 collects the first
        // bucket of every day. The position counts from the day's first bucket, not from a clock
        // hour. A partial last day only adds to the lower keys, so later keys average over fewer
        // days.
        for (int i = 0; i < hourValueList.size(); i++) {
            for (int j = 0; j < hourValueList.get(i).size(); j++) {
                if (avgPeakMap.containsKey(j)) {
                    avgPeakMap.get(j).add(hourValueList.get(i).get(j));
                } else {
                    // Arrays.asList is wrapped in an ArrayList because a later add on the
                    // fixed-size list would throw.
                    avgPeakMap.put(j, new ArrayList<>(Arrays.asList(hourValueList.get(i).get(j))));
                }
            }
        }

        Set<Integer> peakKeySet = avgPeakMap.keySet();
        int maxTime = 0;
        double maxAvgCount = 0;
        for (Integer key : peakKeySet) {
            List<Long> list = avgPeakMap.get(key);
            int valCount = 0;
            long subSum = 0;
            for (Long val : list) {
                valCount++;
                subSum += val;
            }
            // For example, 7/2 gives 3.5.
            double avg = (double) subSum / valCount;

            // Only a strictly larger average replaces the current peak, so avgPeakTime stays 0
            // when every average is 0.
            if (maxAvgCount < avg) {
                maxTime = key;
                maxAvgCount = avg;
            }
        }

        overviewMap.put("avgPeakTime", maxTime); //평균 피크타임

        // A second search, run after the hourly parse; its list holds one distinct userid count
        // per day bucket that starts before now.
        List<Long> pureDayValueList = retrievePureVisitorMonthly(targetMonth, objList, timeZone);

        result.put("hourTimeList", hourTimeList);
        result.put("hourValueList", hourValueList);
        result.put("dayTimeList", dayTimeList);
        result.put("dayValueList", dayValueList);
        result.put("dayOfWeekList", dayOfWeekList);
        result.put("overview", overviewMap);
        result.put("pureDayValueList", pureDayValueList);

        if (conf.print_es_query_result) {
            QueryUtil.print(result);
        }

        return result;
    }

    public List<Long> retrievePureVisitorMonthly(String targetMonth, List<Integer> objList, String timeZone) throws Exception {
        List<Long> result = new ArrayList<>();

        Map<String, Object> dateParam = DateTimeUtil.getSearchRangeTimeForVisitor("xlog-info-", targetMonth, timeZone);
        long from = Long.parseLong(dateParam.get("from").toString());
        long to = Long.parseLong(dateParam.get("to").toString());

        List<String> timeIndexList = (List<String>) dateParam.get("timeList");
        if (timeIndexList == null) {
            return result;
        }

        String[] indexes = timeIndexList.toArray(new String[timeIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(indexes);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

        QueryBuilder queryBuilder
                = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("endTime").gte(from).lte(to))
                .filter(QueryBuilders.termsQuery("objHash", objList))
                .mustNot(QueryBuilders.matchQuery("userid", 0));

        DateHistogramAggregationBuilder histogramBuilder = AggregationBuilders.dateHistogram("time");
        histogramBuilder.dateHistogramInterval(DateHistogramInterval.days(1)); //day
        histogramBuilder.field("endTime").extendedBounds(new ExtendedBounds(from, to));
        histogramBuilder.minDocCount(0);
        // Unlike the hourly query, this histogram sets the time zone, so day buckets start at
        // local midnight in timeZone; ZoneId.of throws for an unknown zone id.
        histogramBuilder.timeZone(ZoneId.of(timeZone));
        CardinalityAggregationBuilder cardinalityAggregation = AggregationBuilders.cardinality("agg").field("userid");
        histogramBuilder.subAggregation(cardinalityAggregation);

        sourceBuilder.query(queryBuilder)
                .fetchSource(false)
                .aggregation(histogramBuilder)
                .size(0)
                .timeout(new TimeValue(60, TimeUnit.SECONDS));

        if (conf.print_es_query) {
            Logger.println(sourceBuilder.toString());
        }

        searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);

        RestHighLevelClient client = ConnectionManager.getInstance().getClient();
        SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

        // Same early return as the monthly method, here with an empty list.
        if (searchResponse.getAggregations() == null) {
            return result;
        } else {
            if (!searchResponse.getAggregations().getAsMap().containsKey("time")) {
                return result;
            }
        }
        ParsedDateHistogram pdh = (ParsedDateHistogram) searchResponse.getAggregations().getAsMap().get("time");
        List<? extends Histogram.Bucket> bucketList = pdh.getBuckets();
        long currentTime = System.currentTimeMillis();
        for (Histogram.Bucket bucket : bucketList) {
            ParsedCardinality pc = (ParsedCardinality) bucket.getAggregations().get("agg");
            Long time = Long.parseLong(bucket.getKeyAsString());
            Long value = pc.getValue();

            // Day buckets that start at or after now are dropped, so the list ends with today's
            // bucket when the month includes today.
            if (time < currentTime) {
                result.add(value);
            }
        }

        if (conf.print_es_query_result) {
            QueryUtil.print(result);
        }

        return result;
    }

    /**
     * Counts each value of visitor, read as a long timestamp, into the slot whose start is
     * strictly below it and whose next start is strictly above it; timestamps past the last start
     * go to the last slot. For timeList [0, 10, 20], 15 adds to slot 1 and 25 to slot 2, while 10
     * and -5 match no slot and are not counted. timeList must be ascending for this to hold.
     */
    private List<Long> getPureVisitor(Map<String, Object> visitor, List<Long> timeList) {
        List<Long> dayPureValueList = new ArrayList<>();
        for (int i = 0; i < timeList.size(); i++) {
            dayPureValueList.add(0L);
        }
        Set<String> keySet = visitor.keySet();
        for (String key : keySet) {
            long time = Long.parseLong(visitor.get(key).toString());
            for (int i = 0; i < timeList.size(); i++) {
                if (timeList.get(i) < time && i < timeList.size() - 1 && timeList.get(i + 1) > time) {
                    dayPureValueList.set(i, dayPureValueList.get(i) + 1);
                    break;
                } else if (timeList.get(i) < time && i == timeList.size() - 1) {
                    dayPureValueList.set(i, dayPureValueList.get(i) + 1);
                    break;
                }

            }
        }
        return dayPureValueList;
    }

    /**
     * Runs the sample monthly query, then closes the connection held by ConnectionManager.
     */
    public static void main(String[] args) throws Exception {
        testRetrieveVisitorMonthly();
        ConnectionManager.getInstance().close();
    }

    /**
     * Sample call for July 2019 in Asia/Seoul over four fixed objHash values; the returned map is
     * discarded.
     */
    private static void testRetrieveVisitorMonthly() throws Exception {
        List<Integer> objList = new ArrayList<>();
        objList.add(1715778397);
        objList.add(-1987651485);
        objList.add(-2070370268);
        objList.add(1068609894);
        new VisitorESRD().retrieveVisitorMonthly("201907", objList, "Asia/Seoul");
    }

    /**
     * Same sample inputs, calling only the daily distinct query.
     */
    private static void testRetrievePureVisitorMonthly() throws Exception {
        List<Integer> objList = new ArrayList<>();
        objList.add(1715778397);
        objList.add(-1987651485);
        objList.add(-2070370268);
        objList.add(1068609894);
        new VisitorESRD().retrievePureVisitorMonthly("201907", objList, "Asia/Seoul");
    }
}
