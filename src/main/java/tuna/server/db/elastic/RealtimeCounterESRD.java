/*
 * Reads counter metrics from Elasticsearch indices matching counter-metric-* and returns them as
 * lists of maps, one map per row. Every query keeps documents whose ctime lies in [from, to]
 * inclusive, whose counter is in counterList and whose objHash is in objList. Raw history pages
 * through a scroll context, while histogram and group-by reads page through a composite
 * aggregation by feeding each page's after key into the next request. The stat read uses one
 * nested terms aggregation instead. Numeric values are turned into text through the instance's
 * shared NumberFormat, and each call takes its client from the ConnectionManager singleton.
 */
package tuna.server.db.elastic;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.aggregations.metrics.Cardinality;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.aggregations.metrics.Min;
import org.elasticsearch.search.aggregations.metrics.ParsedSingleValueNumericMetricsAggregation;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;
import org.elasticsearch.search.aggregations.metrics.Stats;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import scouter.config.CommonConfigure;
import scouter.lang.args.GeneralCounterSearchArgs;
import scouter.lang.args.GroupBySearchArgs;
import scouter.lang.args.HistogramCounterSearchArgs;
import scouter.server.Logger;
import scouter.server.util.QueryUtil;
import scouter.util.DateTimeUtil;
import scouter.util.DateUtil;

public class RealtimeCounterESRD {
    private CommonConfigure conf;
    /**
     * Formatter built for the default locale, so the decimal separator follows that locale; the
     * constructor sets its grouping and precision before any query runs.
     */
    NumberFormat nf = NumberFormat.getInstance();

    public RealtimeCounterESRD() {
        conf = CommonConfigure.getInstance();
        // Without grouping, 12345.6 formats as "12345.6" rather than with a thousands separator,
        // so the text stays parseable as a number.
        nf.setGroupingUsed(false);
        // At most three fraction digits, so 0.123456 becomes "0.123" and 2.0 becomes "2".
        nf.setMaximumFractionDigits(3);
    }

    /**
     * Returns one map per hit, keyed by the doc value fields in args.columnList. On any exception
     * it logs and returns null rather than throwing; the finally block releases the scroll
     * contexts in both cases.
     */
    public Object LoadCounterHistory(GeneralCounterSearchArgs args) {
        // Created before the try so the finally block can clear every scroll id gathered, even
        // when a later page fails.
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        RestHighLevelClient client = ConnectionManager.getInstance().getClient();
        try {
            // Each scroll request renews the server-side context for one minute, so the gap
            // between two page fetches must stay under that.
            Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));
            SearchRequest searchRequest = new SearchRequest("counter-metric-*");
            searchRequest.scroll(scroll);
            SearchSourceBuilder builder = new SearchSourceBuilder();
            // Page size per scroll round trip comes from configuration; the total row count is
            // bounded separately by counter_history_result_max_count.
            builder.size(conf.es_query_fetch_size);
            // The range is inclusive on both ends; counter and objHash are filter clauses, so they
            // narrow the hits without scoring, which the ctime sort makes irrelevant anyway.
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("ctime").gte(args.from).lte(args.to)).filter(QueryBuilders.termsQuery("counter",
                    args.counterList)).filter(QueryBuilders.termsQuery("objHash", args.objList));
            // Source is turned off, so the only data in each hit are the doc value fields
            // requested below; the sort on ctime returns rows in time order across pages.
            builder.query(boolQueryBuilder).sort("ctime").fetchSource(false);
            for(String col : args.columnList){
                if(col.equals("ctime")){
                    // ctime is asked for in epoch_millis format, so callers get milliseconds
                    // rather than the index's own date format.
                    builder.docValueField(col,"epoch_millis");
                }else {
                    builder.docValueField(col);
                }
            }
            if (conf.print_es_query) {
                Logger.println(builder.toString());
            }
            // LENIENT_EXPAND_OPEN keeps a wildcard that matches no index, or a missing index, from
            // failing the search; the wildcard expands to open indices only.
            searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

            String scrollId = searchResponse.getScrollId();
            // Each scroll id returned, including repeats of the same id, is added so the finally
            // block can clear them together.
            clearScrollRequest.addScrollId(scrollId);
            List<Map<String, Object>> resultList = new ArrayList<>();
            SearchHit[] searchHits;
            searchHits = searchResponse.getHits().getHits();
            int maxCount=0;
            boolean readContinue = true;
            // page through the scroll until it is exhausted or the result limit is passed
            while (searchHits != null && searchHits.length > 0 && readContinue) {
                for (int i = 0; i < searchHits.length; i++) {
                    // Post-increment compares the old count, so rows are added while that count is
                    // at most the limit: with a limit of 2 the counts 0, 1 and 2 pass (three rows)
                    // and the fourth hit stops reading.
                    if (maxCount++ > conf.counter_history_result_max_count) {
                        // The outer condition is checked only after the next page has been fetched
                        // below, so one more scroll request is made before the loop exits.
                        readContinue = false;
                        break;
                    }
                    Map<String, Object> valueMap = new HashMap<String, Object>();
                    // Only requested doc value fields appear here because the source was disabled;
                    // a hit missing a field just lacks that key in its map.
                    for (DocumentField field : searchHits[i].getFields().values()) {
                        if (field.getName().equals("value")) {
                            // Only the metric value is formatted through nf; ctime, counter and
                            // objHash keep the value type Elasticsearch returns.
                            valueMap.put(field.getName(), nf.format(field.getValue()));
                        } else {
                            valueMap.put(field.getName(), field.getValue());
                        }
                    }
                    resultList.add(valueMap);
                }
                // The newest scroll id is used for the next page, and the loop ends once a page
                // comes back empty.
                SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                scrollRequest.scroll(scroll);
                searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
                scrollId = searchResponse.getScrollId();
                clearScrollRequest.addScrollId(scrollId);
                searchHits = searchResponse.getHits().getHits();
            }

            if (conf.print_es_query_result) {
                QueryUtil.printHistogramResultSet(resultList, "time");
            }
            return resultList;

        } catch (Exception ex) {
            // The exception is only logged; after the finally block the method falls through and
            // returns null.
            Logger.println(ex);
        } finally {
            try {
                // Failure to clear the scroll is ignored so it cannot replace the result or the
                // logged exception.
                client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Buckets the metric value by time plus group columns and returns one map per bucket,
     * combining the bucket key with the requested metrics. It writes intervalUnit, interval and
     * bucketSize back into args, so callers see the chosen values; exceptions are printed and
     * rethrown.
     */
    public Object LoadCounterHistogramAggregation(HistogramCounterSearchArgs args) throws Exception {
        try {
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Unlike the wildcard used elsewhere, the index names come from DateTimeUtil for the
            // prefix and range; a null list makes the method return null without querying.
            List<String> timeList = DateTimeUtil.getSearchRangeTime("counter-metric-", args.from, args.to);
            if(timeList == null){
                return null;
            }
            String[] indexes = timeList.toArray(new String[0]);
            SearchRequest searchRequest = new SearchRequest(indexes);

            QueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("ctime").gte(args.from).lte(args.to))
                  .filter(QueryBuilders.termsQuery("counter",args.counterList))
                  .filter(QueryBuilders.termsQuery("objHash", args.objList));

            List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList = new ArrayList<>();
            DateHistogramValuesSourceBuilder histogramValuesSourceBuilder = new DateHistogramValuesSourceBuilder("time");
            // An empty unit means auto-select by span. For example 6 hours (21,600,000 ms) is
            // under one day, so 30-second buckets; 2 days gives 30-minute buckets; anything over
            // 28 days (2,419,200,000 ms) gives 1-day buckets.
            if (args.intervalUnit.equals("")) {
                // longer than 28 days
                if (args.to - args.from > 2419200000L) {
                    args.intervalUnit = "days";
                    args.interval = 1;
                // longer than one day
                } else if (args.to - args.from > 86400000L) {
                    // The interval set in these branches is replaced by the unit chain below,
                    // which runs for every unit and therefore decides the final interval.
                    histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(30));
                    args.intervalUnit = "minutes";
                    args.interval = 30;
                } else {
                    histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.seconds(30));
                    args.intervalUnit = "seconds";
                    args.interval = 30;
                }
            }

            // Maps the unit to a histogram interval of args.interval units; months use a calendar
            // expression such as "1M", and any unrecognised unit falls back to 5 minutes.
            if (args.intervalUnit.equals("days")) {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.days(args.interval));
            } else if (args.intervalUnit.equals("minutes")) {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(args.interval));
            } else if (args.intervalUnit.equals("months")) {
                histogramValuesSourceBuilder.dateHistogramInterval(new DateHistogramInterval(args.interval + "M"));
            } else if (args.intervalUnit.equals("seconds")) {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.seconds(args.interval));
            } else if (args.intervalUnit.equals("weeks")) {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.weeks(args.interval));
            } else if (args.intervalUnit.equals("hours")) {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.hours(args.interval));
            } else {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(5));
            }

            // args.field names the date field to bucket, and args.order sets the direction of the
            // time key in the composite ordering.
            histogramValuesSourceBuilder.field(args.field).order(args.order);
            compositeValuesSourceBuilderList.add(histogramValuesSourceBuilder);

            // The time source is always first, so the composite key holds "time" followed by each
            // group column, and paging walks time before the other keys.
            if(args.groupbyColumns.size()>0){
                for(String col : args.groupbyColumns){
                    compositeValuesSourceBuilderList.add(new TermsValuesSourceBuilder(col).field(col));
                }
            }else {
                // With no group columns given, rows are split per object and per counter.
                compositeValuesSourceBuilderList.add(new TermsValuesSourceBuilder("objHash").field("objHash"));
                compositeValuesSourceBuilderList.add(new TermsValuesSourceBuilder("counter").field("counter"));

            }

            // The name "groupby" is the one read back from each response below.
            CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("groupby", compositeValuesSourceBuilderList);
            // A zero bucket size takes the configured default, and the default is written back
            // into args.
            if(args.bucketSize == 0){
                args.bucketSize = conf.es_composite_bucket_size;
            }
            // Each stat adds a sub-aggregation named after itself on the value field; any
            // unrecognised name adds an "avg" aggregation. The page size is set to the same bucket
            // size on every pass.
            for (String s : args.statList) {
                if (s.equals("avg")) {
                    aggBuilder.subAggregation(AggregationBuilders.avg("avg").field("value")).size(args.bucketSize);
                } else if (s.equals("max")){
                    aggBuilder.subAggregation(AggregationBuilders.max("max").field("value")).size(args.bucketSize);
                } else if (s.equals("min")){
                    aggBuilder.subAggregation(AggregationBuilders.min("min").field("value")).size(args.bucketSize);
                } else if (s.equals("cardinality")){
                    aggBuilder.subAggregation(AggregationBuilders.cardinality("cardinality").field("value")).size(args.bucketSize);
                } else if (s.equals("count")){
                    aggBuilder.subAggregation(AggregationBuilders.count("count").field("value")).size(args.bucketSize);
                } else{
                    aggBuilder.subAggregation(AggregationBuilders.avg("avg").field("value")).size(args.bucketSize);
                }
            }

            // size(0) returns no hits, only the aggregation buckets.
            sourceBuilder.query(queryBuilder).fetchSource(false).aggregation(aggBuilder).size(0);
            if (conf.print_es_query) {
                Logger.println(sourceBuilder.toString());
            }
            searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);

            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            boolean initialSearch = true;
            int bucketSize = 0;
            List<Map<String, Object>> mapList = new ArrayList<>();
            // Holds the previous page's result so its after key can seed the next request.
            ParsedComposite parsedComposite = null;
            // page through composite buckets using the after key of the previous page
            do {
                // From the second pass on, the after key of the previous page is set on
                // aggBuilder; the search request holds the same source builder, so resending it
                // asks for the next page.
                if (!initialSearch) {
                    Map<String, Object> afterKey = parsedComposite.afterKey();
                    aggBuilder.aggregateAfter(afterKey);
                } else {
                    initialSearch = false;
                }
                SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

                Aggregations aggs = searchResponse.getAggregations();
                // A response without aggregations ends paging and keeps the rows gathered so far.
                if(aggs == null){
                    break;
                }
                parsedComposite = (ParsedComposite) aggs.get("groupby");
                List<ParsedComposite.ParsedBucket> bucketList = parsedComposite.getBuckets();
                bucketSize = bucketList.size();
                for (ParsedComposite.ParsedBucket bucket : bucketList) {
                    // The bucket key map (time plus group columns) is used as the row itself, and
                    // metric values are added to it under their aggregation names.
                    Map<String, Object> map = bucket.getKey();
                    Map<String, Aggregation> aggMap = bucket.getAggregations().getAsMap();
                    for (String key : aggMap.keySet()) {
                        Object obj = aggMap.get(key);
                        // Metrics not matched below stay as the string "0".
                        String value = "0";
                        if (obj instanceof Max) {
                            value = ((Max) obj).getValueAsString();
                        } else if (obj instanceof ValueCount) {
                            value = ((ValueCount) obj).getValueAsString();
                        } else  if (obj instanceof Avg) {
                            // Only the average is formatted through nf; the other metrics use the
                            // text Elasticsearch returns for them.
                            Double val = ((Avg) obj).getValue();
                            value = nf.format(val);
                        } else if (obj instanceof Min){
                            value = ((Min) obj).getValueAsString();
                        }else if (obj instanceof Sum){
                            value = ((Sum) obj).getValueAsString();
                        } else if (obj instanceof Cardinality) {
                            value = ((Cardinality) obj).getValueAsString();
                        }
                        map.put(key, value);
                    }
                    mapList.add(map);
                }
            } while (bucketSize > 0);

            if (conf.print_es_query_result) {
                QueryUtil.printHistogramResultSet(mapList, "time");
                System.out.println("total record:"+ mapList.size());
            }
            return mapList;
        } catch (Exception ex) {
            // Only the message is printed before rethrowing, so the caller receives the original
            // exception.
            System.out.println(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Same composite paging as the histogram read but without a time source, over the
     * counter-metric-* wildcard. The first page is read before the loop and every later page
     * inside it; args.bucketSize may be written back, and exceptions are printed and rethrown.
     */
    public Object LoadGroupByCounterHistory(GroupBySearchArgs args) throws Exception {

        try {
            SearchRequest searchRequest = new SearchRequest("counter-metric-*");
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            QueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("ctime").gte(args.from).lte(args.to)).filter(QueryBuilders.termsQuery("counter",
                    args.counterList)).filter(QueryBuilders.termsQuery("objHash", args.objList));

            List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList = new ArrayList<>();
            // Group columns become terms sources in the given order; without any, rows are split
            // by objHash and counter.
            if(args.groupbyColumns.size()>0){
                for(String col : args.groupbyColumns){
                    compositeValuesSourceBuilderList.add(new TermsValuesSourceBuilder(col).field(col));
                }
            }else {
                compositeValuesSourceBuilderList.add(new TermsValuesSourceBuilder("objHash").field("objHash"));
                compositeValuesSourceBuilderList.add(new TermsValuesSourceBuilder("counter").field("counter"));
            }

            CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("groupby", compositeValuesSourceBuilderList);
            // A zero bucket size takes the configured default and stores it back into args.
            if(args.bucketSize == 0){
                args.bucketSize = conf.es_composite_bucket_size;
            }

            // Each stat adds a sub-aggregation named after itself; unrecognised names add "avg".
            for (String s : args.statList) {
                if (s.equals("avg")) {
                    aggBuilder.subAggregation(AggregationBuilders.avg("avg").field("value")).size(args.bucketSize);
                } else if (s.equals("max")){
                    aggBuilder.subAggregation(AggregationBuilders.max("max").field("value")).size(args.bucketSize);
                } else if (s.equals("min")){
                    aggBuilder.subAggregation(AggregationBuilders.min("min").field("value")).size(args.bucketSize);
                } else if (s.equals("cardinality")){
                    aggBuilder.subAggregation(AggregationBuilders.cardinality("cardinality").field("value")).size(args.bucketSize);
                } else if (s.equals("count")){
                    aggBuilder.subAggregation(AggregationBuilders.count("count").field("value")).size(args.bucketSize);
                } else{
                    aggBuilder.subAggregation(AggregationBuilders.avg("avg").field("value")).size(args.bucketSize);
                }
            }

            sourceBuilder.query(queryBuilder).fetchSource(false).aggregation(aggBuilder).size(0);
            if (conf.print_es_query) {
                Logger.println(sourceBuilder.toString());
            }
            searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);

            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            List<Map<String, Object>> mapList = new ArrayList<>();
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

            Aggregations aggs = searchResponse.getAggregations();
            if(aggs == null){
                // No aggregations in the first response gives an empty list rather than null.
                return mapList;
            }
            ParsedComposite parsedComposite = (ParsedComposite) aggs.get("groupby");
            List<? extends ParsedComposite.ParsedBucket> bucketList = parsedComposite.getBuckets();
            // The size of the first page decides whether the paging loop runs at all.
            int bucketSize = bucketList.size();
            for (ParsedComposite.ParsedBucket bucket : bucketList) {
                // The bucket key map becomes the row, with metric values added under their
                // aggregation names.
                Map<String, Object> map = bucket.getKey();
                Map<String, Aggregation> aggMap = bucket.getAggregations().getAsMap();

                for (String key : aggMap.keySet()) {
                    // Single-value numeric metrics are formatted to text. Values reaching the
                    // ParsedValueCount and Cardinality branches are stored as the raw number.
                    if (aggMap.get(key) instanceof ParsedSingleValueNumericMetricsAggregation) {
                        ParsedSingleValueNumericMetricsAggregation v = (ParsedSingleValueNumericMetricsAggregation)
                                bucket.getAggregations().getAsMap().get(key);
                        map.put(key, nf.format(v.value()));
                    } else if (aggMap.get(key) instanceof ParsedValueCount) {
                        ParsedValueCount v = (ParsedValueCount)
                                bucket.getAggregations().getAsMap().get(key);
                        map.put(key, v.value());
                    } else if (aggMap.get(key) instanceof Cardinality) {
                        map.put(key, ((Cardinality) aggMap.get(key)).getValue());
                    }
                }
                mapList.add(map);
            }
            // Each pass sets the previous page's after key on aggBuilder and resends the same
            // request; paging ends on an empty page or a response without aggregations.
            while (bucketSize > 0) {

                Map<String, Object> afterKey = parsedComposite.afterKey();
                aggBuilder.aggregateAfter(afterKey);
                // When enabled, the query is printed for every page, showing the after key now in
                // use.
                if (conf.print_es_query) {
                    Logger.println(sourceBuilder.toString());
                }
                searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
                aggs = searchResponse.getAggregations();
                if(aggs == null){
                    break;
                }
                parsedComposite = (ParsedComposite) aggs.get("groupby");
                List<? extends ParsedComposite.ParsedBucket> list = parsedComposite.getBuckets();
                bucketSize = list.size();
                for (ParsedComposite.ParsedBucket bucket : list) {
                    Map<String, Object> map = bucket.getKey();
                    Map<String, Aggregation> aggMap = bucket.getAggregations().getAsMap();

                    for (String key : aggMap.keySet()) {
                        if (aggMap.get(key) instanceof ParsedSingleValueNumericMetricsAggregation) {
                            ParsedSingleValueNumericMetricsAggregation v = (ParsedSingleValueNumericMetricsAggregation)
                                    bucket.getAggregations().getAsMap().get(key);
                            map.put(key, nf.format(v.value()));
                        } else if (aggMap.get(key) instanceof ParsedValueCount) {
                            ParsedValueCount v = (ParsedValueCount)
                                    bucket.getAggregations().getAsMap().get(key);
                            map.put(key, v.value());
                        } else if (aggMap.get(key) instanceof Cardinality) {
                            map.put(key, ((Cardinality) aggMap.get(key)).getValue());
                        }
                    }
                    mapList.add(map);
                }
            }

            if (conf.print_es_query_result) {
                QueryUtil.printHistogramResultSet(mapList, "time");
                System.out.println("total records count:"+ mapList.size());
            }
            return mapList;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Statistics of the stored values in the range: one row per object and counter with count,
     * min, max, avg and sum.
     */
    public Object LoadCounterStat(GeneralCounterSearchArgs args) throws Exception {
        // A single request with no paging and no try block, so any search failure reaches the
        // caller unchanged.
        SearchRequest searchRequest = new SearchRequest("counter-metric-*");
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        QueryBuilder queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("ctime").gte(args.from).lte(args.to)).filter(QueryBuilders.termsQuery("counter",
                args.counterList)).filter(QueryBuilders.termsQuery("objHash", args.objList));
        // Outer terms bucket by objHash, inner by counter, each with a stats aggregation on value.
        // Term sizes equal the list lengths, so 3 objects and 2 counters allow 3 outer and 2 inner
        // buckets, enough for every requested pair; Math.max keeps the size at 1 when a list is
        // empty.
        sourceBuilder.query(queryBuilder).fetchSource(false).size(0)
                .aggregation(AggregationBuilders.terms("objHash").field("objHash").size(Math.max(1, args.objList.size()))
                        .subAggregation(AggregationBuilders.terms("counter").field("counter").size(Math.max(1, args.counterList.size()))
                                .subAggregation(AggregationBuilders.stats("stat").field("value"))));
        if (conf.print_es_query) {
            Logger.println(sourceBuilder.toString());
        }
        searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
        SearchResponse searchResponse = ConnectionManager.getInstance().getClient().search(searchRequest, RequestOptions.DEFAULT);

        List<Map<String, Object>> mapList = new ArrayList<>();
        // No aggregations gives an empty list.
        if (searchResponse.getAggregations() == null) {
            return mapList;
        }
        Terms objTerms = searchResponse.getAggregations().get("objHash");
        for (Terms.Bucket objBucket : objTerms.getBuckets()) {
            Terms counterTerms = objBucket.getAggregations().get("counter");
            for (Terms.Bucket counterBucket : counterTerms.getBuckets()) {
                Stats stat = counterBucket.getAggregations().get("stat");
                Map<String, Object> map = new HashMap<String, Object>();
                // Numeric term keys are read as numbers and stored as int, matching the int object
                // hashes used in objList.
                map.put("objHash", objBucket.getKeyAsNumber().intValue());
                map.put("counter", counterBucket.getKeyAsString());
                // The document count stays a number, while min, max, avg and sum are formatted
                // text through nf.
                map.put("count", stat.getCount());
                map.put("min", nf.format(stat.getMin()));
                map.put("max", nf.format(stat.getMax()));
                map.put("avg", nf.format(stat.getAvg()));
                map.put("sum", nf.format(stat.getSum()));
                mapList.add(map);
            }
        }
        if (conf.print_es_query_result) {
            QueryUtil.printHistogramResultSet(mapList, "time");
        }
        return mapList;
    }

    /**
     * Runs a histogram query with fixed sample objects, counters and range and prints the result;
     * any exception is swallowed.
     */
    private static void testHistogramQuery() {
        System.out.println("----------------------- Histrogram Query Test ------------------------");
        HistogramCounterSearchArgs searchArgs = new HistogramCounterSearchArgs();
        searchArgs.statList.add("avg");
        searchArgs.statList.add("max");
        // An explicit unit and interval skip the automatic span-based selection.
        searchArgs.intervalUnit="seconds";
        searchArgs.interval=30;
        searchArgs.objList.add(-2008362383);
        searchArgs.objList.add(-1987651485);
        searchArgs.objList.add(-1713147278);
        searchArgs.objList.add(-2070370268);
        searchArgs.objList.add(-387398707);
        searchArgs.objList.add(-1611664549);
        searchArgs.counterList.add("10T");
        searchArgs.counterList.add("55S");
        searchArgs.counterList.add("13S");
        searchArgs.counterList.add("07S");
        searchArgs.from = 1559587546000L;
        searchArgs.to = 1559609146000L;
        searchArgs.field = "ctime";
        searchArgs.order = "desc";
        // Explicit group columns give the same split as the objHash and counter default.
        searchArgs.groupbyColumns.add("objHash");
        searchArgs.groupbyColumns.add("counter");
        try{
            Object obj = new RealtimeCounterESRD().LoadCounterHistogramAggregation(searchArgs);
            System.out.println(obj);
        }catch (Exception ex){}
    }

    /**
     * Runs a raw history query for one object and two counters over one day; its result is
     * discarded and exceptions are swallowed.
     */
    private static void testGeneralQuery() {
        System.out.println("----------------------- General Query Test ------------------------");
        GeneralCounterSearchArgs args = new GeneralCounterSearchArgs();
        args.objList.add(1988908654);
        args.counterList.add("90S");
        args.counterList.add("93S");
        // The times are parsed from text with the given pattern into epoch milliseconds for the
        // range query.
        args.from = DateUtil.getTime("2019-05-03 00:00:01", "yyyy-MM-dd HH:mm:ss");
        args.to = DateUtil.getTime("2019-05-03 23:00:01", "yyyy-MM-dd HH:mm:ss");
        args.columnList.add("ctime");
        args.columnList.add("counter");
        args.columnList.add("objHash");
        args.columnList.add("value");
        try{
            new RealtimeCounterESRD().LoadCounterHistory(args);
        }catch (Exception ex){}
    }

    /**
     * Runs a group-by query asking for avg, max and count per object and counter; exceptions are
     * swallowed.
     */
    private static void testGroupbyQuery() {
        System.out.println("-----------------------Groupby  Query Test ------------------------");
        GroupBySearchArgs groupArgs = new GroupBySearchArgs();
         groupArgs.statList.add("avg");
        groupArgs.statList.add("max");
        groupArgs.statList.add("count");
        groupArgs.objList.add(1988908654);
        groupArgs.objList.add(1988908654);
        groupArgs.counterList.add("10T");
        groupArgs.counterList.add("55S");
        groupArgs.counterList.add("13S");
        groupArgs.counterList.add("07T");
        groupArgs.from = 1557692533040L;
        groupArgs.to = 1557735733040L;
        groupArgs.order = "desc";
        groupArgs.groupbyColumns.add("objHash");
        groupArgs.groupbyColumns.add("counter");
        try{
            new RealtimeCounterESRD().LoadGroupByCounterHistory(groupArgs);
        }catch (Exception ex){}
    }

    /**
     * Runs the histogram test against whatever connection ConnectionManager provides.
     */
    public static void main(String[] args) throws InterruptedException {
        testHistogramQuery();
    }
}
