/*
 * Reads transaction records from Elasticsearch indexes named with the "xlog-info-" prefix, which
 * DateTimeUtil picks from a time range or from one transaction start time, and returns them as
 * maps, value objects or JSON text for list, heat map, area chart, top-N, resource trend and
 * call-tree views. The range-based methods share one filter recipe: an endTime range, object hash
 * terms, an optional service hash and the entries of args.fileterMap, all inside one bool query.
 * Each search request goes through the RestHighLevelClient from ConnectionManager with lenient
 * index options, so absent daily indexes are skipped. Composite aggregations are paged by
 * re-sending one request with the last afterKey until a page comes back empty. Service, referer
 * and error hashes become text through TextESRD or TextSearchHelper, and the shared NumberFormat
 * renders averages.
 */
package tuna.server.db.elastic;

import java.io.IOException;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.HistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite.ParsedBucket;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.filter.Filter;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.aggregations.metrics.Max;
import org.elasticsearch.search.aggregations.metrics.Min;
import org.elasticsearch.search.aggregations.metrics.ParsedExtendedStats;
import org.elasticsearch.search.aggregations.metrics.Sum;
import org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.elasticsearch.search.aggregations.support.ValueType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import scouter.config.CommonConfigure;
import scouter.db.elastic.metering.XLogHistoMetering;
import scouter.db.elastic.vo.HeatMapBucket;
import scouter.db.elastic.vo.XLogHistoVo;
import scouter.db.elastic.vo.XLogTopologyVo;
import scouter.db.elastic.vo.XLogVo;
import scouter.lang.args.TopTxSearchArgs;
import scouter.lang.args.XLogInfoSearchArgs;
import scouter.lang.pack.XLogPack;
import scouter.server.Logger;
import scouter.server.util.QueryUtil;
import scouter.util.DateTimeUtil;
import scouter.util.DateUtil;

import tuna.server.text.cache.LocalTextCache;

public class XLogESRD {
	/**
	 * Configuration singleton read on every query for the page size, the list result limit,
	 * composite bucket size, the elapsed band width and the two debug print switches; values are
	 * read at call time, not copied.
	 */
	private CommonConfigure conf;
	/**
	 * Resolves one hash to text per call; used by the list and detail methods, which pay one
	 * lookup per hit field.
	 */
	private TextESRD textReader;
	/**
	 * The requested time span is divided by this count to get the heat map and area chart bucket
	 * width; for a one-hour range 3,600,000 / 150 gives 24,000 ms per time bucket, and for one day
	 * 86,400,000 / 150 gives 576,000 ms.
	 */
	private final int XLOG_HISTO_TIME_BUCKETS = 150;
	/**
	 * Collects unresolved hashes into a TextSearchInfo so LoadXLogInfo can resolve them in one
	 * batch instead of one lookup per hit.
	 */
	private TextSearchHelper textSearchHelper;
	/**
	 * Shared formatter for averages and deviations; configured in the constructor to at most three
	 * fraction digits, so 1234.56789 prints as "1234.568".
	 */
	NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Grouping is turned off so formatted numbers such as "1234.5" carry no thousands separator;
	 * LoadTxResourceHisto parses these strings back with Double.parseDouble, which would reject
	 * "1,234.5".
	 */
	public XLogESRD() {
		this.conf = CommonConfigure.getInstance();
		this.textReader = TextESRD.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(3);
		this.textSearchHelper = TextSearchHelper.getInstance();
	}
	
	/**
	 * Lists matching transactions through a scroll, reading page after page of
	 * conf.es_query_fetch_size hits until the hits run out or conf.xlog_list_result_max_count rows
	 * are collected. Returns a list of field maps, or null when no index covers the range or any
	 * exception occurs; every scroll id seen is cleared in the finally block.
	 */
	public Object LoadXLogInfo2(XLogInfoSearchArgs args) {
		// Created before the try so the finally block can clear whichever scroll ids were
		// registered, even when a later step throws.
		ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
		RestHighLevelClient client = ConnectionManager.getInstance().getClient();
		try {
			// The one-minute keep-alive is renewed by each scroll call, so each following page
			// must be requested within a minute of the previous one or the context expires.
			final Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));

			// A null list means DateTimeUtil found no index name for the range; the method then
			// returns null rather than an empty list.
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			searchRequest.scroll(scroll);
			SearchSourceBuilder builder = new SearchSourceBuilder();
			builder.size(conf.es_query_fetch_size);
						
			// -1 stands for no upper elapsed bound; the replacement is written into args itself,
			// so the caller's argument object leaves this method changed.
			if ( args.toElapsed == -1 ) {
				args.toElapsed = Integer.MAX_VALUE;
			}
			
			// All clauses sit in filter context, so they only include or exclude documents and add
			// no scoring; both ends of the endTime and elapsed ranges are inclusive here.
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lte(args.to))
					.filter(QueryBuilders.rangeQuery("elapsed").gte(args.fromElapsed).lte(args.toElapsed))
					.filter(QueryBuilders.termsQuery("objHash", args.objList));
			
			// A service hash of 0 means no service restriction.
			if ( args.serviceHash != 0 ) {
				((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.matchQuery("service", args.serviceHash));
			}

			// Each map entry adds one more clause, all of which must hold: "elapsed" adds a lower
			// bound next to the earlier elapsed range, so the larger of the two minimums wins;
			// "error" excludes documents whose error is 0 and ignores the map value; any other key
			// becomes a terms filter on the field of that name with the map value.
			Map<String, Object> filters = args.fileterMap;
			Iterator<String> it = filters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("elapsed")) {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.rangeQuery("elapsed").gte(filters.get(key)));
				} else if (key.equals("error")) {
					((BoolQueryBuilder) queryBuilder).mustNot(QueryBuilders.matchQuery("error", 0));
				} else {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.termsQuery(key, filters.get(key)));
				}
			}

			// Default order is elapsed, slowest first; args.order replaces the field when
			// non-empty, and only the exact text "asc" switches the direction, anything else keeps
			// descending.
			String order = "elapsed";
			SortOrder orderCmd = SortOrder.DESC;
			if (args.order != null && !args.order.equals("")) {
				order = args.order;
			}

			if (args.orderCmd != null && args.orderCmd.equals("asc"))
				orderCmd = SortOrder.ASC;

			// With _source disabled, each hit carries only the listed doc-value fields in
			// getFields(); a field absent from a document is simply missing from its result map.
			builder.sort(order, orderCmd)
				   .fetchSource(false)
			       .docValueField("txid")
				   .docValueField("gxid")
				   .docValueField("objHash")
				   .docValueField("startTime")
				   .docValueField("elapsed")
				   .docValueField("service")
				   .docValueField("sqlCount")
				   .docValueField("sqlTime")
				   .docValueField("ipaddr")
				   .docValueField("kbytes")
				   .docValueField("cpu")
				   .docValueField("rsCount")
				   .docValueField("updateCount")
				   .docValueField("apicallTime")
				   .docValueField("referer")
				   .docValueField("error");
			// The builder is printed before its query is attached, so the logged JSON shows
			// paging, sort and fields but not the filters.
			if ( conf.print_es_query ) {
				Logger.println(builder.toString());
			}
			builder.query(queryBuilder);
			// LENIENT_EXPAND_OPEN lets the search run when some of the daily index names do not
			// exist instead of failing the whole request.
			searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);

			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			String scrollId = searchResponse.getScrollId();
			// The first scroll id is registered at once so it is cleared even if reading the pages
			// fails.
			clearScrollRequest.addScrollId(scrollId);

			List<Map<String, Object>> resultList = new ArrayList<>();

			SearchHit[] searchHits = searchResponse.getHits().getHits();
			int maxCount = 0;
			boolean readContinue = true;

			// The outer loop stops on an empty page or when the row limit cleared readContinue
			// inside the inner loop.
			while (searchHits != null && searchHits.length > 0 && readContinue) {
				for (int i = 0; i < searchHits.length; i++) {
					// Post-increment compares the count before this hit, so a limit of 100 returns
					// 100 rows before reading stops.
					if ( ( maxCount++ ) >= conf.xlog_list_result_max_count ) {
						readContinue = false;
						break;
					}

					Map<String, Object> valueMap = new HashMap<>();
					// Service and referer hashes are turned into text with one textReader call
					// each per hit; gxid and txid become decimal strings so the full 64-bit id is
					// kept as written; other fields keep their doc-value object.
					for(DocumentField field: searchHits[i].getFields().values()) {
						String fieldName = field.getName();
						if ( fieldName.equals("service") ) {
							valueMap.put(fieldName, textReader.getString("service",Long.valueOf(field.getValue().toString())));
						} else if ( fieldName.equals("referer") ) {
							valueMap.put(fieldName, textReader.getString("referer",Long.valueOf(field.getValue().toString())));
						} else if ( fieldName.equals("gxid") || fieldName.equals("txid") ) {
							valueMap.put(fieldName, field.getValue().toString());
						} else if ( fieldName.equals("error") ) {
							// The stored error value is a hash; any non-zero value is shown as
							// "Y", zero as "N".
							if ( ((Number) field.getValue()).longValue() != 0 ) {
								valueMap.put(fieldName, "Y");
							} else {
								valueMap.put(fieldName, "N");
							}
						} else {
							valueMap.put(field.getName(), field.getValue());
						}
					}
					resultList.add(valueMap);
				}
				// The next page is requested after each processed page, including the one on which
				// the row limit was reached; its scroll id is still registered for clearing.
				SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
				scrollRequest.scroll(scroll);
				searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				scrollId = searchResponse.getScrollId();
				clearScrollRequest.addScrollId(scrollId);
				searchHits = searchResponse.getHits().getHits();
			}
			
			// The result printer is told to treat "time" as the key column when the debug switch
			// is on.
			if ( conf.print_es_query_result ) {
				QueryUtil.printHistogramResultSet(resultList, "time");
			}
			return resultList;
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {
			// A failure while clearing the scroll is ignored so it cannot replace the method's
			// return value.
			try {
				client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * Lists matching transactions from a single page of up to conf.es_query_fetch_size hits,
	 * without scrolling. Hits are first decoded into XLogVo objects, missing texts are then filled
	 * from one batch lookup, and finally each object is flattened into a map; returns null when no
	 * index covers the range and the list built so far (possibly empty) on an exception.
	 */
	public Object LoadXLogInfo(XLogInfoSearchArgs args) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder builder = new SearchSourceBuilder();
			builder.size(conf.es_query_fetch_size);
						
			// Same -1 convention as the scroll variant; args is modified in place.
			if ( args.toElapsed == -1 ) {
				args.toElapsed = Integer.MAX_VALUE;
			}
			
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lte(args.to))
					.filter(QueryBuilders.rangeQuery("elapsed").gte(args.fromElapsed).lte(args.toElapsed))
					.filter(QueryBuilders.termsQuery("objHash", args.objList));
			
			if ( args.serviceHash != 0 ) {
				((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.matchQuery("service", args.serviceHash));
			}

			Map<String, Object> filters = args.fileterMap;
			Iterator<String> it = filters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("elapsed")) {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.rangeQuery("elapsed").gte(filters.get(key)));
				} else if (key.equals("error")) {
					((BoolQueryBuilder) queryBuilder).mustNot(QueryBuilders.matchQuery("error", 0));
				} else {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.termsQuery(key, filters.get(key)));
				}
			}

			String order = "elapsed";
			SortOrder orderCmd = SortOrder.DESC;

			if (args.order != null && !args.order.equals("")) {
				order = args.order;
			}

			if (args.orderCmd != null && args.orderCmd.equals("asc"))
				orderCmd = SortOrder.ASC;

			// The field list here adds apicallCount and serviceParamKey, which the map-building
			// step below copies into every row.
			builder.sort(order, orderCmd)
				   .fetchSource(false)
			       .docValueField("txid")
				   .docValueField("gxid")
				   .docValueField("objHash")
				   .docValueField("startTime")
				   .docValueField("elapsed")
				   .docValueField("service")
				   .docValueField("sqlCount")
				   .docValueField("sqlTime")
				   .docValueField("ipaddr")
				   .docValueField("kbytes")
				   .docValueField("cpu")
				   .docValueField("rsCount")
				   .docValueField("updateCount")
				   .docValueField("apicallTime")
				   .docValueField("apicallCount")
				   .docValueField("serviceParamKey")
				   .docValueField("referer")
				   .docValueField("error");
			if ( conf.print_es_query ) {
				Logger.println(builder.toString());
			}
			builder.query(queryBuilder);
			searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			// The client is fetched only after the request is fully built; the request object
			// itself is not reused.
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();

			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			SearchHit[] searchHits = searchResponse.getHits().getHits();

			// Passed to every searchText call; whatever it holds after the loop decides whether
			// the batch lookup runs.
			TextSearchInfo textSearchInfo = new TextSearchInfo();
			List<XLogVo> xLogVoList = new ArrayList<>();
			for (int i=0; i<searchHits.length; i++) {
				XLogVo xLogVo = new XLogVo();
				for(DocumentField field: searchHits[i].getFields().values()) {
					String fieldName = field.getName();
					// The (int) casts unbox the doc value as an Integer, while txid and gxid go
					// through toString and parseLong so a long value is read whatever its boxed
					// type.
					switch (fieldName) {
						case "txid":
							xLogVo.txid = Long.parseLong(field.getValue().toString());
							break;
						case "gxid":
							xLogVo.gxid = Long.parseLong(field.getValue().toString());
							break;
						case "objHash":
							xLogVo.objHash = (int) field.getValue();
							break;
						case "startTime":
							xLogVo.startTime = (String) field.getValue();
							break;
						case "elapsed":
							xLogVo.elapsed = (int) field.getValue();
							break;
						case "service":
							// The hash is kept alongside the text so the batch step can fill
							// service when searchText returned null.
							xLogVo.serviceHash = (int) field.getValue();
							xLogVo.service = textSearchHelper.searchText(textSearchInfo, "service", Integer.valueOf(field.getValue().toString()));
							break;
						case "sqlCount":
							xLogVo.sqlCount = (int) field.getValue();
							break;
						case "sqlTime":
							xLogVo.sqlTime = (int) field.getValue();
							break;
						case "ipaddr":
							xLogVo.ipaddr = (String) field.getValue();
							break;
						case "kbytes":
							xLogVo.kbytes = (int) field.getValue();
							break;
						case "cpu":
							xLogVo.cpu = (int) field.getValue();
							break;
						case "rsCount":
							xLogVo.rsCount = (int) field.getValue();
							break;
						case "updateCount":
							xLogVo.updateCount = (int) field.getValue();
							break;
						case "apicallTime":
							xLogVo.apicallTime = (int) field.getValue();
							break;
						case "apicallCount":
							xLogVo.apicallCount = (int) field.getValue();
							break;
						case "serviceParamKey":
							xLogVo.serviceParamKey = (String) field.getValue();
							break;
						case "referer":
							// A referer hash of 0 means no referer, so no text is looked up and
							// referer stays null.
							xLogVo.refererHash = (int) field.getValue();
							if (xLogVo.refererHash != 0) {
								xLogVo.referer = textSearchHelper.searchText(textSearchInfo, "referer", Integer.valueOf(field.getValue().toString()));
							}
							break;
						case "error":
							// Error is handled like referer: 0 means no error and no message
							// lookup.
							xLogVo.errorHash = (int) field.getValue();
							if (xLogVo.errorHash != 0) {
								xLogVo.errorMsg = textSearchHelper.searchText(textSearchInfo, "error", Integer.valueOf(field.getValue().toString()));
							}
							break;
						// refererHash is not among the requested fields; the case does nothing.
						case "refererHash":
							break;
					}
				}
				xLogVoList.add(xLogVo);
			}

			// One TextESRD call resolves every hash collected in textSearchInfo into a
			// LocalTextCache; only values still null are filled, and referer and error are skipped
			// when their hash is 0.
			if (textSearchInfo.getSize() > 0) {
				LocalTextCache localTextCache = TextESRD.getInstance().getString(textSearchInfo);
				for (XLogVo vo : xLogVoList) {
					if (vo.service == null)
						vo.service = localTextCache.get("service", vo.serviceHash);
					if (vo.refererHash != 0 && vo.referer == null)
						vo.referer = localTextCache.get("referer", vo.refererHash);
					if (vo.errorHash != 0 && vo.errorMsg == null)
						vo.errorMsg = localTextCache.get("error", vo.errorHash);
				}
			}

			// Flattening keeps txid and gxid as strings; "error" carries the numeric hash here,
			// not "Y"/"N" as in the scroll variant, with the text in "errorMsg".
			for (XLogVo vo : xLogVoList) {
				Map<String, Object> valueMap = new HashMap<>();
				valueMap.put("txid", String.valueOf(vo.txid));
				valueMap.put("gxid", String.valueOf(vo.gxid));
				valueMap.put("objHash", vo.objHash);
				valueMap.put("startTime", vo.startTime);
				valueMap.put("elapsed", vo.elapsed);
				valueMap.put("service", vo.service);
				valueMap.put("sqlCount", vo.sqlCount);
				valueMap.put("sqlTime", vo.sqlTime);
				valueMap.put("ipaddr", vo.ipaddr);
				valueMap.put("kbytes", vo.kbytes);
				valueMap.put("cpu", vo.cpu);
				valueMap.put("rsCount", vo.rsCount);
				valueMap.put("updateCount", vo.updateCount);
				valueMap.put("apicallTime", vo.apicallTime);
				valueMap.put("apicallCount", vo.apicallCount);
				valueMap.put("serviceParamKey", vo.serviceParamKey);
				valueMap.put("referer", vo.referer);
				valueMap.put("error", vo.errorHash);
				valueMap.put("errorMsg", vo.errorMsg);
				resultList.add(valueMap);
			}

			if ( conf.print_es_query_result ) {
				QueryUtil.print(resultList);
			}
		} catch (Exception ex) {
			// The exception is logged and the method still returns resultList, which is empty if
			// the failure came before this final copy loop.
			Logger.println(ex);
		}
		return resultList;
	}
	
	/**
	 * Builds the heat map data: a composite aggregation keys each cell by endTime bucket and
	 * elapsed band, counts documents and sums the error field, pages through all cells, and hands
	 * them to XLogHistoMetering.process. The result is {"xlog": [{time: [counts]}...]} in
	 * ascending time order; null when no index covers the range, and any exception is printed and
	 * rethrown.
	 */
	public Map<String, Object> LoadXLogHistogram(XLogInfoSearchArgs args) throws Exception {
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

			// Unlike the list methods, the upper endTime bound is exclusive here, so a record
			// ending exactly at args.to is left out.
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lt(args.to))
					.filter(QueryBuilders.termsQuery("objHash", args.objList));
			
			if ( args.serviceHash != 0 ) {
				((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.matchQuery("service", args.serviceHash));
			}

			Map<String, Object> filters = args.fileterMap;
			Iterator<String> it = filters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("elapsed")) {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.rangeQuery("elapsed").gte(filters.get(key)));
				} else if (key.equals("error")) {
					((BoolQueryBuilder) queryBuilder).mustNot(QueryBuilders.matchQuery("error", 0));
				} else {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.termsQuery(key, filters.get(key)));
				}
			}
			
			List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList = new ArrayList<>();
			// Integer division of the span by the bucket count; for a 24-hour range this is
			// 576,000 ms, and the same value is passed to XLogHistoMetering so its grid matches
			// the aggregation keys.
			long histogramTimeInterval = (args.to - args.from) / XLOG_HISTO_TIME_BUCKETS;
			Logger.println("histogramTimeInterval : "+ histogramTimeInterval);
			// The "time" source buckets endTime at the fixed millisecond interval and returns keys
			// in ascending order, with bucket boundaries rounded in args.timeZone.
			DateHistogramValuesSourceBuilder dateHistogramValuesSourceBuilder = new DateHistogramValuesSourceBuilder("time");
			dateHistogramValuesSourceBuilder
					.interval(histogramTimeInterval)
					.field("endTime")
					.valueType(ValueType.LONG)
					.order("ASC");
			dateHistogramValuesSourceBuilder.timeZone(ZoneId.of(args.timeZone));
			
			// Elapsed is cut into bands of conf.xlog_hist_elapsed_interval; with a width of 100,
			// an elapsed of 250 falls in the band keyed 200.
			HistogramValuesSourceBuilder histogramValuesSourceBuilder = new HistogramValuesSourceBuilder("elapsed");
			histogramValuesSourceBuilder.interval(conf.xlog_hist_elapsed_interval)
										.field("elapsed")
										.valueType(ValueType.LONG);
			compositeValuesSourceBuilderList.add(dateHistogramValuesSourceBuilder);
			compositeValuesSourceBuilderList.add(histogramValuesSourceBuilder);
			
			// The size is the page size of the composite aggregation: each response holds at most
			// es_composite_bucket_size (time, elapsed) cells, ordered by time then elapsed.
			CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("aggs", compositeValuesSourceBuilderList).size(conf.es_composite_bucket_size);
			// subAggregation returns the same composite builder, so the trailing size call sets
			// the page size again; the per-cell error sum is copied into vo.error for
			// XLogHistoMetering to interpret.
			aggBuilder.subAggregation(AggregationBuilders.sum("errMax").field("error")).size(conf.es_composite_bucket_size);
			// size(0) returns no hits at all, only the aggregation.
			sourceBuilder.query(queryBuilder).fetchSource(false).aggregation(aggBuilder).size(0);
			if ( conf.print_es_query) {
				Logger.println(sourceBuilder.toString());
			}
			searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			
			// The composite builder is already inside searchRequest, so setting aggregateAfter on
			// it and calling search again fetches the next page; the loop ends when a page has no
			// buckets or the response carries no aggregations.
			boolean initialSearch = true;
			int bucketSize = 0;
			List<XLogHistoVo> list = new ArrayList<>();
			ParsedComposite parsedComposite = null;
			
			do {
				if (!initialSearch) {
					Map<String, Object> afterKey = parsedComposite.afterKey();
					aggBuilder.aggregateAfter(afterKey);
				} else {
					initialSearch = false;
				}
				SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
				Aggregations aggs = searchResponse.getAggregations();
				if ( aggs == null ) {
					break;
				}
				parsedComposite = aggs.get("aggs");
				List<ParsedBucket> bucketList = parsedComposite.getBuckets();
				bucketSize = bucketList.size();
				for (ParsedBucket bucket : bucketList) {
					XLogHistoVo vo = new XLogHistoVo();
					// Composite keys arrive as a map per cell; the time key is read as a Long and
					// the elapsed key through Number because its boxed type may vary.
					vo.time = (Long) bucket.getKey().get("time");
					vo.elapsed = ((Number) bucket.getKey().get("elapsed")).intValue();
					vo.count = bucket.getDocCount();
					vo.error = ((Sum) bucket.getAggregations().get("errMax")).getValue();
					list.add(vo);
				}
			} while (bucketSize > 0 );
			
			// No cells still yields a map with an empty "xlog" list, so callers can read the key
			// without a null check.
			if ( list.size() == 0 ) {
				return new HashMap<String, Object>() {
					{
						put("xlog", new ArrayList<>());
					}
				};
			}
			
			// process turns the flat cell list into one HeatMapBucket array per time key, using
			// the same interval and the original args.
			TreeMap<Long, HeatMapBucket[]> result = new XLogHistoMetering().process(list, histogramTimeInterval, args);
			List<Map<String, List>> xlogList = new ArrayList<>();
			// The keys are copied into a TreeSet, which keeps them in ascending order for the
			// output list.
			SortedSet<Long> keys = new TreeSet<>(result.keySet());
			Iterator<Long> itTime = keys.iterator();
			
			while(itTime.hasNext()) {
				Long time = itTime.next();
				Map<String, List> innerMap = new HashMap<>();
				List<Integer> innerList = new ArrayList<>();
				HeatMapBucket[] buckets = result.get(time);
				for( int i=0; i<buckets.length; i++ ) {
					HeatMapBucket bucket = buckets[i];
					// An error cell is marked by negating its count, so a count of 7 in an error
					// cell is sent as -7; the bucket object in result is changed in place.
					if ( bucket.error ) {
						bucket.count *= -1;
					}
					innerList.add(bucket.count);
				}
				// Each list element is a one-entry map from the time key, as text, to the counts
				// of that time column.
				innerMap.put(time.toString(), innerList);
				xlogList.add(innerMap);
			}
			
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("xlog", xlogList);
			
			if ( conf.print_es_query_result ) {
				Set<String> keySet = resultMap.keySet();
				for (String key : keySet) {
					Logger.println(key+ " : " + resultMap.get(key));
				}
			}
			
			System.out.println("xlogList Size : "+ xlogList.size());
			return resultMap;
		} catch (Exception ex) {
			// Only the message is printed; the exception is rethrown so the caller sees the
			// failure.
			System.out.println(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Repeats LoadXLogHistogram step for step, with the same query, paging, metering and {"xlog":
	 * ...} output; the two bodies are separate, so a change to one does not reach the other.
	 */
	public Map<String, Object> LoadXLogHistogram2(XLogInfoSearchArgs args) throws Exception {
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lt(args.to))
					.filter(QueryBuilders.termsQuery("objHash", args.objList));
			
			if ( args.serviceHash != 0 ) {
				((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.matchQuery("service", args.serviceHash));
			}

			Map<String, Object> filters = args.fileterMap;
			Iterator<String> it = filters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("elapsed")) {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.rangeQuery("elapsed").gte(filters.get(key)));
				} else if (key.equals("error")) {
					((BoolQueryBuilder) queryBuilder).mustNot(QueryBuilders.matchQuery("error", 0));
				} else {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.termsQuery(key, filters.get(key)));
				}
			}
			
			List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList = new ArrayList<>();
			// Same bucket width rule as the first histogram: span divided by 150, integer
			// division.
			long histogramTimeInterval = (args.to - args.from) / XLOG_HISTO_TIME_BUCKETS;
			Logger.println("histogramTimeInterval : "+ histogramTimeInterval);
			DateHistogramValuesSourceBuilder dateHistogramValuesSourceBuilder = new DateHistogramValuesSourceBuilder("time");
			dateHistogramValuesSourceBuilder
					.interval(histogramTimeInterval)
					.field("endTime")
					.valueType(ValueType.LONG)
					.order("ASC");
			dateHistogramValuesSourceBuilder.timeZone(ZoneId.of(args.timeZone));
			
			HistogramValuesSourceBuilder histogramValuesSourceBuilder = new HistogramValuesSourceBuilder("elapsed");
			histogramValuesSourceBuilder.interval(conf.xlog_hist_elapsed_interval)
										.field("elapsed")
										.valueType(ValueType.LONG);
			compositeValuesSourceBuilderList.add(dateHistogramValuesSourceBuilder);
			compositeValuesSourceBuilderList.add(histogramValuesSourceBuilder);
			
			CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("aggs", compositeValuesSourceBuilderList).size(conf.es_composite_bucket_size);
			aggBuilder.subAggregation(AggregationBuilders.sum("errMax").field("error")).size(conf.es_composite_bucket_size);
			sourceBuilder.query(queryBuilder).fetchSource(false).aggregation(aggBuilder).size(0);
			if ( conf.print_es_query) {
				Logger.println(sourceBuilder.toString());
			}
			searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			
			boolean initialSearch = true;
			int bucketSize = 0;
			List<XLogHistoVo> list = new ArrayList<>();
			ParsedComposite parsedComposite = null;
			
			// Same paging scheme: the after key from the previous page is set on the builder
			// already held by searchRequest before each further search.
			do {
				if (!initialSearch) {
					Map<String, Object> afterKey = parsedComposite.afterKey();
					aggBuilder.aggregateAfter(afterKey);
				} else {
					initialSearch = false;
				}
				SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
				Aggregations aggs = searchResponse.getAggregations();
				if ( aggs == null ) {
					break;
				}
				parsedComposite = aggs.get("aggs");
				List<ParsedBucket> bucketList = parsedComposite.getBuckets();
				bucketSize = bucketList.size();
				for (ParsedBucket bucket : bucketList) {
					XLogHistoVo vo = new XLogHistoVo();
					vo.time = (Long) bucket.getKey().get("time");
					vo.elapsed = ((Number) bucket.getKey().get("elapsed")).intValue();
					vo.count = bucket.getDocCount();
					vo.error = ((Sum) bucket.getAggregations().get("errMax")).getValue();
					list.add(vo);
				}
			} while (bucketSize > 0 );
			
			if ( list.size() == 0 ) {
				return new HashMap<String, Object>() {
					{
						put("xlog", new ArrayList<>());
					}
				};
			}
			
			TreeMap<Long, HeatMapBucket[]> result = new XLogHistoMetering().process(list, histogramTimeInterval, args);
			List<Map<String, List>> xlogList = new ArrayList<>();
			SortedSet<Long> keys = new TreeSet<>(result.keySet());
			Iterator<Long> itTime = keys.iterator();
			
			while(itTime.hasNext()) {
				Long time = itTime.next();
				Map<String, List> innerMap = new HashMap<>();
				List<Integer> innerList = new ArrayList<>();
				HeatMapBucket[] buckets = result.get(time);
				for( int i=0; i<buckets.length; i++ ) {
					HeatMapBucket bucket = buckets[i];
					// Error cells are negated here as well, mutating the metering result in place.
					if ( bucket.error ) {
						bucket.count *= -1;
					}
					innerList.add(bucket.count);
				}
				innerMap.put(time.toString(), innerList);
				xlogList.add(innerMap);
			}
			
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("xlog", xlogList);
			
			if ( conf.print_es_query_result ) {
				Set<String> keySet = resultMap.keySet();
				for (String key : keySet) {
					Logger.println(key+ " : " + resultMap.get(key));
				}
			}
			
			System.out.println("xlogList Size : "+ xlogList.size());
			return resultMap;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Builds area chart data: average sqlTime and apicallTime per time bucket, laid onto a regular
	 * grid of bucket keys with 0 where no bucket exists. Returns {"area":
	 * [{"id":"sql","val":[{"k","v"}...]}, {"id":"api",...}]}; both the no-index and no-bucket
	 * cases return an empty "area" list rather than null.
	 */
	public Map<String, Object> LoadXLogHistogramAdditionalData(XLogInfoSearchArgs args) throws Exception {
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if (timeList == null) {
				return new HashMap<String, Object>() {
					{
						put("area", new ArrayList<>());
					}
				};
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lt(args.to))
					.filter(QueryBuilders.termsQuery("objHash", args.objList));
			
			if ( args.serviceHash != 0 ) {
				((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.matchQuery("service", args.serviceHash));
			}

			Map<String, Object> filters = args.fileterMap;
			Iterator<String> it = filters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("elapsed")) {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.rangeQuery("elapsed").gte(filters.get(key)));
				} else if (key.equals("error")) {
					((BoolQueryBuilder) queryBuilder).mustNot(QueryBuilders.matchQuery("error", 0));
				} else {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.termsQuery(key, filters.get(key)));
				}
			}
			
			List<CompositeValuesSourceBuilder<?> > compositeValuesSourceBuilderList = new ArrayList<>();
			// Same width rule as the heat map: span divided by 150.
			long histogramTimeInterval = (args.to - args.from) / XLOG_HISTO_TIME_BUCKETS;
			System.out.println("histogramTimeInterval : "+ histogramTimeInterval);
			
			// Only a time source is used here and no time zone is set on it, unlike the heat map,
			// so bucket keys follow the aggregation's default rounding.
			DateHistogramValuesSourceBuilder dateHistogramValuesSourceBuilder = new DateHistogramValuesSourceBuilder("time");
			dateHistogramValuesSourceBuilder
					.interval(histogramTimeInterval)
					.field("endTime")
					.valueType(ValueType.LONG)
					.order("ASC");
			compositeValuesSourceBuilderList.add(dateHistogramValuesSourceBuilder);
			CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("aggs", compositeValuesSourceBuilderList).size(conf.es_composite_bucket_size);
			// Two averages per time bucket; the trailing size calls repeat the page size on the
			// same composite builder.
			aggBuilder.subAggregation(AggregationBuilders.avg("sqlAvg").field("sqlTime")).size(conf.es_composite_bucket_size);
			aggBuilder.subAggregation(AggregationBuilders.avg("apiAvg").field("apicallTime")).size(conf.es_composite_bucket_size);
			
			sourceBuilder.query(queryBuilder).fetchSource(false).aggregation(aggBuilder).size(0);
			if ( conf.print_es_query) {
				Logger.println(sourceBuilder.toString());
			}
			
			searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			
			boolean initialSearch = true;
			int bucketSize = 0;
			List<XLogHistoVo> list = new ArrayList<>();
			ParsedComposite parsedComposite = null;
			
			// Pages through every time bucket with the same afterKey scheme as the heat map
			// methods.
			do {
				if (!initialSearch) {
					Map<String, Object> afterKey = parsedComposite.afterKey();
					aggBuilder.aggregateAfter(afterKey);
				} else {
					initialSearch = false;
				}
				SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
				Aggregations aggs = searchResponse.getAggregations();
				if ( aggs == null ) {
					break;
				}
				parsedComposite = aggs.get("aggs");
				List<ParsedBucket> bucketList = parsedComposite.getBuckets();
				bucketSize = bucketList.size();
				for (ParsedBucket bucket : bucketList) {
					XLogHistoVo vo = new XLogHistoVo();
					vo.time = (Long) bucket.getKey().get("time");
					// Avg values are doubles; they are truncated to long when placed on the grid
					// below.
					vo.sqlTime = ((Avg) bucket.getAggregations().get("sqlAvg")).getValue();
					vo.apiTime = ((Avg) bucket.getAggregations().get("apiAvg")).getValue();
					list.add(vo);
				}
			} while (bucketSize > 0 );
			
			if ( list.size() == 0 ) {
				return new HashMap<String, Object>() {
					{
						put("area", new ArrayList<>());
					}
				};
			}
			
			// Picks the first bucket key at or after args.from as the grid anchor; because keys
			// are rounded down to the interval, the first key can lie before args.from and is
			// skipped here. If no key reaches args.from, the anchor stays 0.
			long initTime = 0L;
			for( XLogHistoVo vo : list ) {
				if ( vo.time >= args.from ) {
					initTime = vo.time;
					break;
				}
			}
			
			TreeMap<Long, Long> sqlTreeMap = new TreeMap<>();
			TreeMap<Long, Long> apiTreeMap = new TreeMap<>();
			
			// The grid runs from the anchor backward while still at or after args.from, then
			// forward while before args.to. With from 1000, to 2500, width 500 and keys 900, 1400,
			// 1900, 2400: the anchor is 1400, the backward pass stops at 900, and the forward pass
			// adds 1400, 1900 and 2400.
			for (long i = initTime; i >= args.from; i = i-histogramTimeInterval) {
				sqlTreeMap.put(i, new Long(0));
				apiTreeMap.put(i, new Long(0));
			}
			
			for (long i = initTime; i < args.to; i = i+histogramTimeInterval) {
				sqlTreeMap.put(i, new Long(0));
				apiTreeMap.put(i, new Long(0));
			}
			
			// Only buckets whose key lies on the grid are kept; in the example above the average
			// for key 900 is dropped. A value of 12.9 ms is stored as 12.
			for (XLogHistoVo vo : list) {
				if (sqlTreeMap.containsKey(vo.time)) {
					sqlTreeMap.put(vo.time, Long.valueOf((long)vo.sqlTime));
				}
				if (apiTreeMap.containsKey(vo.time)) {
					apiTreeMap.put(vo.time, Long.valueOf((long)vo.apiTime));
				}
			}
			
			List<Map<String, Object>> sqlList = new ArrayList<Map<String,Object>>();
			List<Map<String, Object>> apiList = new ArrayList<Map<String,Object>>();
			Set<Long> sqlKeySet = sqlTreeMap.keySet();
			Set<Long> apiKeySet = apiTreeMap.keySet();
			
			// TreeMap key sets iterate in ascending order, so both lists come out in time order
			// with every grid point present.
			for(long key : sqlKeySet) {
				Map<String,Object> innerMap = new HashMap<String,Object>();
				innerMap.put("k", key);
				innerMap.put("v", sqlTreeMap.get(key));
				sqlList.add(innerMap);
			}
			
			for(long key : apiKeySet) {
				Map<String,Object> innerMap = new HashMap<String,Object>();
				innerMap.put("k", key);
				innerMap.put("v", apiTreeMap.get(key));
				apiList.add(innerMap);
			}
			
			final Map<String, Object> resultMap = new HashMap<>();
			List<Map<String, Object>> resultList = new ArrayList<Map<String,Object>>();
			Map<String, Object> sqlMap = new HashMap<String,Object>();
			sqlMap.put("id", "sql");
			sqlMap.put("val", sqlList);
			resultList.add(sqlMap);
			Map<String,Object> apiMap = new HashMap<String,Object>();
			apiMap.put("id", "api");
			apiMap.put("val", apiList);
			resultList.add(apiMap);
			
			resultMap.put("area", resultList);
				
			if ( conf.print_es_query_result ) {
				Set<String> keySet = resultMap.keySet();
				for (String key : keySet) {
					Logger.println(key+ " : " + resultMap.get(key));
				}
			}
			
			System.out.println("sqlList Size : "+ sqlList.size());
			System.out.println("apiList Size : "+ apiList.size());
			return resultMap;
				
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Ranks services by a measure chosen by args.kind and returns a JSON array with one object per
	 * service, holding elapsed, SQL, row, API, error, call, cpu and memory statistics. Returns
	 * null when no index covers the range and "[]" when the response has no "topN" aggregation;
	 * exceptions propagate.
	 */
	public String LoadTopNTransaction(TopTxSearchArgs args) throws Exception {
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if ( timeList == null ) {
				return null;
			}
			String [] indexes = timeList.toArray( new String[timeList.size()] ) ;
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
			// Only aggregations are needed, so no hits or source are returned.
			searchSourceBuilder.fetchSource(false).size(0);
			
			// Both ends of the endTime range are inclusive here.
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
				.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lte(args.to))
				.filter(QueryBuilders.termsQuery("objHash", args.objList));
			
			if ( args.serviceHash != 0 ) {
				((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.matchQuery("service", args.serviceHash));
			}
			
			Map<String, Object> filters = args.fileterMap;
			Iterator<String> it = filters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals("elapsed")) {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.rangeQuery("elapsed").gte(filters.get(key)));
				} else if (key.equals("error")) {
					((BoolQueryBuilder) queryBuilder).mustNot(QueryBuilders.matchQuery("error", 0));
				} else {
					((BoolQueryBuilder) queryBuilder).filter(QueryBuilders.termsQuery(key, filters.get(key)));
				}
			}
			
			// One bucket per service hash, limited to args.top buckets; a positive shard_size
			// makes each shard return more candidates before the results are merged, which makes
			// the top-N ranking more accurate.
			TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms("topN").field("service").size(args.top);
			if ( args.shard_size > 0 ) {
				termsAggregationBuilder.shardSize(args.shard_size);
			}
			
			// Extended stats give max, min, average and standard deviation for each field within
			// each service bucket.
			termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("rsStat").field("rsCount"));
			termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("apiStat").field("apicallTime"));
			termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("updStat").field("updateCount"));
			termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("elapsedStat").field("elapsed"));
			termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("sqlStat").field("sqlTime"));
			// "error" counts the documents whose error is not 0; "call" is a value count.
			termsAggregationBuilder.subAggregation(AggregationBuilders.filter("error", QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery("error", 0))));
			termsAggregationBuilder.subAggregation(AggregationBuilders.count("call").field("service"));
			termsAggregationBuilder.subAggregation(AggregationBuilders.avg("cpu").field("cpu"));
			termsAggregationBuilder.subAggregation(AggregationBuilders.avg("mem").field("kbytes"));
			
			// Kind 1 sorts by average elapsed, 2 by call count, 3 by error document count, 4 by
			// average SQL time and 5 by average API time, all descending; any other value falls
			// back to average elapsed.
			switch( args.kind ) {
			case 1:
				termsAggregationBuilder.order(BucketOrder.aggregation("elapsedStat.avg", false));
				break;
			case 2:
				termsAggregationBuilder.order(BucketOrder.aggregation("call", false));
				break;
			case 3:
				termsAggregationBuilder.order(BucketOrder.aggregation("error", false));
				break;
			case 4:
				termsAggregationBuilder.order(BucketOrder.aggregation("sqlStat.avg", false));
				break;
			case 5:
				termsAggregationBuilder.order(BucketOrder.aggregation("apiStat.avg", false));
				break;
			default:
				termsAggregationBuilder.order(BucketOrder.aggregation("elapsedStat.avg", false));
				break;
			}
			
			searchSourceBuilder.query(queryBuilder);
			searchSourceBuilder.aggregation(termsAggregationBuilder);
			
			if ( conf.print_es_query) {
				Logger.println(searchSourceBuilder.toString());
			}
			
			searchRequest.source(searchSourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			
			// Both checks return an empty JSON array instead of null so callers can always parse
			// the result.
			if ( searchResponse.getAggregations() == null ) {
				return "[]";
			}
			if ( ! searchResponse.getAggregations().getAsMap().containsKey("topN")) {
				return "[]";
			}
			
			Terms terms = searchResponse.getAggregations().get("topN");
			XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startArray();
			for (Terms.Bucket bucket : terms.getBuckets()) {
				ParsedExtendedStats rsStat = bucket.getAggregations().get("rsStat");
				ParsedExtendedStats elapsedStat = bucket.getAggregations().get("elapsedStat");
				ParsedExtendedStats apiStat = bucket.getAggregations().get("apiStat");
				ParsedExtendedStats updStat = bucket.getAggregations().get("updStat");
				ParsedExtendedStats sqlStat = bucket.getAggregations().get("sqlStat");
				
				// The bucket key is the service hash; its name is resolved within the same time
				// range.
				long hash = bucket.getKeyAsNumber().longValue();
				// Max and min come from the stats' own string form, while averages and deviations
				// go through nf. The row fields add the rsCount and updateCount statistics: a max
				// of 10 rows read plus a max of 3 rows updated gives maxRows "13.0", the two
				// maxima possibly coming from different transactions.
				jsonBuilder.startObject()
					.field("hash", hash)
					.field("name", TextESRD.getInstance().getString(args.from, args.to, "service", hash))
					.field("maxElapsed", elapsedStat.getMaxAsString())
					.field("minElapsed", elapsedStat.getMinAsString())
					.field("avgElapsed", nf.format(elapsedStat.getAvg()))
					.field("devElapsed", nf.format(elapsedStat.getStdDeviation()))
					.field("maxSQL", sqlStat.getMaxAsString())
					.field("minSQL", sqlStat.getMinAsString())
					.field("avgSQL", nf.format(sqlStat.getAvg()))
					.field("devSQL", nf.format(sqlStat.getStdDeviation()))
					.field("maxRows", String.valueOf(rsStat.getMax() + updStat.getMax()))
					.field("minRows", String.valueOf(rsStat.getMin() + updStat.getMin()))
					.field("avgRows", nf.format(rsStat.getAvg() + updStat.getAvg()))
					.field("maxApi", apiStat.getMaxAsString())
					.field("minApi", apiStat.getMinAsString())
					.field("avgApi", nf.format(apiStat.getAvg()))
					.field("devApi", nf.format(apiStat.getStdDeviation()))
					.field("error", ((Filter)bucket.getAggregations().get("error")).getDocCount())
					.field("call", ((ValueCount)bucket.getAggregations().get("call")).getValue())
					.field("cpu", nf.format(((Avg)bucket.getAggregations().get("cpu")).getValue()))
					.field("mem", nf.format(((Avg)bucket.getAggregations().get("mem")).getValue()))
					.endObject();
			}
			
			jsonBuilder.endArray();
			// The JSON text is taken before closing the builder.
			String json = Strings.toString(jsonBuilder);
			jsonBuilder.close();
			
			if ( conf.print_es_query_result ) {
				QueryUtil.print(json);
			}
			return json;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Builds a per-service resource trend: average elapsed, SQL time, API time, cpu and kbytes per
	 * endTime bucket, plus an "etcTime" remainder. Returns a JSON object {"result": [...]} built
	 * across all composite pages, null when no index covers the range; exceptions are printed and
	 * rethrown.
	 */
	public String LoadTxResourceHisto(XLogInfoSearchArgs args) throws Exception {
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-info-", args.from, args.to);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
			// The service match is applied unconditionally here, so a service hash of 0 is
			// searched as a value rather than treated as no filter.
			QueryBuilder queryBuilder = QueryBuilders
					.boolQuery()
					.filter(QueryBuilders.rangeQuery("endTime").gte(args.from).lte(args.to))
					.filter(QueryBuilders.termsQuery("objHash", args.objList))
					.filter(QueryBuilders.matchQuery("service", args.serviceHash));

			List<CompositeValuesSourceBuilder<?> > compositeValuesSourceBuilderList = new ArrayList<>();
			DateHistogramValuesSourceBuilder histogramValuesSourceBuilder = new DateHistogramValuesSourceBuilder("time");
			// The bucket width grows with the span: over 28 days 1 hour, over 2 days 30 minutes,
			// over 1 day 10 minutes, over 6 hours 5 minutes, otherwise 30 seconds. A 23-hour range
			// takes the 5-minute branch.
			if ((args.to - args.from) > (24L * 60 * 60 * 1000 * 28)) {
				histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.hours(1));
			} else if ((args.to - args.from) > (24 * 60 * 60 * 1000 * 2)) {
				histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(30));
			} else if ((args.to - args.from) > (24 * 60 * 60 * 1000)) {
				histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(10));
			} else if ((args.to - args.from) > (24 * 60 * 60 * 1000 / 4)) {
				histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(5));
			} else {
				histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.seconds(30));
			}
			histogramValuesSourceBuilder.field("endTime");
			compositeValuesSourceBuilderList.add(histogramValuesSourceBuilder);
			// The composite is created without a size; the size calls chained after each
			// subAggregation set its page size.
			CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("groupby", compositeValuesSourceBuilderList);
			aggBuilder.subAggregation(AggregationBuilders.avg("elspAvg").field("elapsed")).size(conf.es_composite_bucket_size);
			aggBuilder.subAggregation(AggregationBuilders.avg("sqlTimeAvg").field("sqlTime")).size(conf.es_composite_bucket_size);
			aggBuilder.subAggregation(AggregationBuilders.avg("apicallTimeAvg").field("apicallTime")).size(conf.es_composite_bucket_size);
			aggBuilder.subAggregation(AggregationBuilders.avg("cpuAvg").field("cpu")).size(conf.es_composite_bucket_size);
			aggBuilder.subAggregation(AggregationBuilders.avg("memAvg").field("kbytes")).size(conf.es_composite_bucket_size);
			
			sourceBuilder.query(queryBuilder).fetchSource(false).aggregation(aggBuilder).size(0);
			if ( conf.print_es_query) {
				Logger.println(sourceBuilder.toString());
			}
			searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			
			boolean initialSearch = true;
			int bucketSize = 0;
			ParsedComposite parsedComposite = null;
			// Opened on the first pass, before the first search, so every page appends its objects
			// to the same "result" array.
			XContentBuilder jsonBuilder = null;
			do {
				if (!initialSearch) {
					Map<String, Object> afterKey = parsedComposite.afterKey();
					aggBuilder.aggregateAfter(afterKey);
				} else {
					initialSearch = false;
					jsonBuilder = XContentFactory.jsonBuilder().startObject().startArray("result");
				}
				SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
				Aggregations aggs = searchResponse.getAggregations();
				if ( aggs == null ) {
					break;
				}
				parsedComposite = aggs.get("groupby");
				List<ParsedBucket> bucketList = parsedComposite.getBuckets();
				bucketSize = bucketList.size();
				String value = null;
				for (ParsedBucket bucket : bucketList) {
					Long time = (Long) bucket.getKey().get("time");
					jsonBuilder.startObject().field("time", String.valueOf(time));
					String elapsed = "0";
					String api = "0";
					String sql = "0";
					
					// Every sub-aggregation becomes a field named by its key; in this query all of
					// them are averages, formatted by nf, while the Max, ValueCount, Min and Sum
					// branches use the value's string form and anything else writes "0".
					Map<String, Aggregation> aggMap = bucket.getAggregations().getAsMap();
					for (String key : aggMap.keySet()) {
						Object obj = aggMap.get(key);
						value = "0";
						
						if (obj instanceof Max) {
							value = ((Max) obj).getValueAsString();
						} else if (obj instanceof ValueCount) {
							value = ((ValueCount) obj).getValueAsString();
						} else if (obj instanceof Avg) {
							value = nf.format(((Avg) obj).getValue());
							// The three averages needed for the remainder are kept as formatted
							// strings; any of them absent from a bucket stays "0".
							if (key.equals("elspAvg")) {
								elapsed = nf.format(((Avg) obj).getValue());
							} else if (key.equals("apicallTimeAvg")) {
								api = nf.format(((Avg) obj).getValue());
							} else if (key.equals("sqlTimeAvg")) {
								sql = nf.format(((Avg) obj).getValue());
							}
						} else if (obj instanceof Min) {
							value = ((Min) obj).getValueAsString();
						} else if (obj instanceof Sum) {
							value = ((Sum) obj).getValueAsString();
						}
						jsonBuilder.field(key, value);
					}
					// etcTime is average elapsed minus average API time minus average SQL time;
					// 120.5, 30 and 40.25 give "50.25". Parsing works because nf writes no
					// grouping separators.
					jsonBuilder.field("etcTime", Double.parseDouble(elapsed) - Double.parseDouble(api) - Double.parseDouble(sql) + "");
					jsonBuilder.endObject();
				}
			} while(bucketSize > 0);
			
			// Closes the array and object opened on the first pass before the text is taken.
			if ( jsonBuilder != null ) {
				jsonBuilder.endArray().endObject();
			}
			if ( conf.print_es_query_result ) {
				System.out.println(Strings.toString(jsonBuilder));
			}
			return Strings.toString(jsonBuilder);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Loads every record sharing one gxid, earliest start first, and assembles them into a call
	 * tree rooted at the first record. Each later record gets its start offset from the root and
	 * is attached under the node whose txid equals its caller; the total time is the latest end
	 * offset seen. No index gives an empty XLogTopologyVo; exceptions are printed and rethrown.
	 */
	public XLogTopologyVo LoadTransactionDetail(long gxid, long startTime) throws Exception {
		try {
			XLogTopologyVo result = null;
			// Index names are chosen around the given start time instead of from a from/to range.
			List<String> timeList = DateTimeUtil.getSearchRangeTimeForTx("xlog-info-", startTime);
			if (timeList == null) {
				return new XLogTopologyVo();
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder builder = new SearchSourceBuilder();
			QueryBuilder queryBuilder = QueryBuilders
					.boolQuery()
					.filter(QueryBuilders.matchQuery("gxid", gxid));
			
			// Ascending start time makes the first hit the root and lets a caller be placed in the
			// tree before the records it calls.
			String order = "startTime";
			SortOrder orderCmd = SortOrder.ASC;

			builder.sort(order, orderCmd)
				   .fetchSource(false)
			       .docValueField("txid")
				   .docValueField("gxid")
				   .docValueField("objHash")
				   .docValueField("startTime")
				   .docValueField("elapsed")
				   .docValueField("service")
				   .docValueField("sqlCount")
				   .docValueField("sqlTime")
				   .docValueField("ipaddr")
				   .docValueField("kbytes")
				   .docValueField("cpu")
				   .docValueField("rsCount")
				   .docValueField("serviceParamKey")
				   .docValueField("updateCount")
				   .docValueField("apicallTime")
				   .docValueField("apicallCount")
				   .docValueField("referer")
				   .docValueField("caller")
				   .docValueField("error");
			if ( conf.print_es_query ) {
				Logger.println(builder.toString());
			}
			// At most 1,000 records of one gxid are read, from a single page.
			builder.query(queryBuilder).size(1000);
			searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			SearchHit[] searchHits = searchResponse.getHits().getHits();
			long totalTime = 0;
			
			for (int i = 0; i < searchHits.length; i++) {
				XLogTopologyVo vo = new XLogTopologyVo();
				for(DocumentField field: searchHits[i].getFields().values()) {
					String fieldName = field.getName();
					// Each recognised field is copied into the value object and the loop moves on;
					// service is resolved to text, ids and caller are kept as strings, and error
					// becomes "Y" or "N".
					if ( fieldName.equals("service") ) {
						vo.setService(textReader.getString("service", Long.valueOf(field.getValue().toString())));
						continue;
					}
					if ( fieldName.equals("gxid")) {
						vo.setGxid(field.getValue().toString());
						continue;
					}
					if ( fieldName.equals("txid")) {
						vo.setTxid(field.getValue().toString());
						continue;
					} 
					if ( fieldName.equals("error") ) {
						if ( ((Number) field.getValue()).longValue() != 0 ) {
							vo.setError("Y");
						} else {
							vo.setError("N");
						}
						continue;
					}
					
					if ( fieldName.equals("objHash") ) {
						vo.setObjHash(Long.parseLong(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("startTime") ) {
						vo.setStartTime(Long.parseLong(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("elapsed")) {
						vo.setElapsed(Long.parseLong(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("sqlCount")) {
						vo.setSqlCount(Integer.parseInt(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("ipaddr")) {
						vo.setIpaddr(field.getValue().toString()); 
						continue;
					}
					
					if ( fieldName.equals("kbytes")) {
						vo.setKbytes(Long.parseLong(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("cpu")) {
						vo.setCpu(Integer.parseInt(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("rsCount")) {
						vo.setRsCount(Integer.parseInt(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("updateCount")) {
						vo.setUpdateCount(Integer.parseInt(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("apicallTime")) {
						vo.setApiCallTime(Long.parseLong(field.getValue().toString()));
						continue;
					}
					
					if ( fieldName.equals("caller")) {
						vo.setCaller(field.getValue().toString());
						continue;
					}
				}
				
				// The first record becomes the root with depth 1 and gap 0, and its elapsed starts
				// the running total.
				if ( result == null ) {
					vo.setDepth(1);
					vo.setGapByGx(0);
					result = vo;
					totalTime = result.getElapsed();
					result.setGapByGx(0);
					continue;
				}
				
				// Offsets are relative to the root's start. With the root starting at 1000 and
				// lasting 500, a record starting at 1100 that lasts 600 gets gap 100 and end 700,
				// which raises totalTime from 500 to 700.
				long gap = (vo.getStartTime() - result.getStartTime());
				long endTime = gap + vo.getElapsed();
				vo.setGapByGx(gap);
				if ( totalTime < endTime ) {
					totalTime = endTime;
				}
				// A record whose caller txid matches no node already in the tree is not attached,
				// though its end offset still counts toward totalTime.
				setCaller(result, vo);
			}
			// No hit gives an empty topology, as no index does.
			if ( result == null ) {
				return new XLogTopologyVo();
			}
			// Maximum depth is computed once, after all records are placed.
			result.setMaxDepth(result.calMaxDepth());
			result.setTotalTime(totalTime);
			if ( conf.print_es_query_result ) {
				QueryUtil.print(result);
			}
			return result;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * Depth-first search for the node whose txid equals vo's caller: vo is added to that node's
	 * children with depth one greater, and true stops the search. Comparison is on the string
	 * forms of the ids, so both must be written the same way; a null caller matches no node and
	 * the method returns false.
	 */
	private boolean setCaller(XLogTopologyVo result, XLogTopologyVo vo) {
		if (result.getTxid().equals(vo.getCaller())) {
			vo.setDepth(result.getDepth() + 1);
			result.getChildTxList().add(vo);
			return true;
		}

		boolean b = false;
		List<XLogTopologyVo> list = result.getChildTxList();
		for (XLogTopologyVo _vo : list) {
			b = setCaller(_vo, vo);
			if (b) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks up the records with one txid in the indexes chosen around the start time and returns
	 * them as field maps with the service resolved to text and ids as strings. Returns null when
	 * no index matches or on any exception.
	 */
	public Object LoadXLogInfoByTxid(long txid, long startTime) {
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTimeForTx("xlog-info-", startTime);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder builder = new SearchSourceBuilder();
			builder.size(conf.es_query_fetch_size);

			// A must clause scores the match; only the set of returned hits matters here.
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.must(QueryBuilders.matchQuery("txid", txid));
			
			builder.fetchSource(false)
			       .docValueField("txid")
				   .docValueField("gxid")
				   .docValueField("objHash")
				   .docValueField("startTime")
				   .docValueField("elapsed")
				   .docValueField("service")
				   .docValueField("sqlCount")
				   .docValueField("sqlTime")
				   .docValueField("ipaddr")
				   .docValueField("kbytes")
				   .docValueField("cpu")
				   .docValueField("rsCount")
				   .docValueField("updateCount")
				   .docValueField("apicallTime")
				   .docValueField("error");
			if ( conf.print_es_query ) {
				Logger.println(builder.toString());
			}
			// The size set here replaces the fetch size set earlier, so at most 1,000 hits come
			// back.
			builder.query(queryBuilder).size(1000);
			searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			
			List<Map<String, Object>> resultList = new ArrayList<>();
			SearchHit[] searchHits = searchResponse.getHits().getHits();
			for (int i = 0; i < searchHits.length; i++) {
				Map<String, Object> valueMap = new HashMap<>();
				for(DocumentField field: searchHits[i].getFields().values()) {
					String fieldName = field.getName();
					// Only service is resolved to text; error stays as the stored number.
					if ( fieldName.equals("service") ) {
						valueMap.put(fieldName, textReader.getString("service",Long.valueOf(field.getValue().toString())));
					} else if (fieldName.equals("gxid") || fieldName.equals("txid")) {
						valueMap.put(fieldName, field.getValue().toString());
					} else {
						valueMap.put(field.getName(), field.getValue());
					}
				}
				resultList.add(valueMap);
			}
			
			if ( conf.print_es_query_result ) {
				QueryUtil.print(resultList);
			}
			return resultList;
		} catch (Exception ex) {
			Logger.println(ex);
		}
		return null;
	}
	
	/**
	 * Returns the records of several gxids from one page of up to conf.es_query_fetch_size hits,
	 * earliest start first, as field maps with service and referer resolved to text. Returns null
	 * when no index matches, and the rows gathered so far (possibly empty) when an exception is
	 * logged.
	 */
	public List<Map<String, Object>> LoadXLogInfoByGxid(long [] gxid, long startTime) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		try {
			List<String> timeList = DateTimeUtil.getSearchRangeTimeForTx("xlog-info-", startTime);
			if (timeList == null) {
				return null;
			}
			String [] indexes = timeList.toArray(new String[timeList.size()]);
			SearchRequest searchRequest = new SearchRequest(indexes);
			SearchSourceBuilder builder = new SearchSourceBuilder();
			builder.size(conf.es_query_fetch_size);
			
			// A terms filter matches any of the given gxids in one request.
			QueryBuilder queryBuilder = QueryBuilders.boolQuery()
					.filter(QueryBuilders.termsQuery("gxid", gxid));
			
			String order = "startTime";
			SortOrder orderCmd = SortOrder.ASC;
			builder.sort(order, orderCmd)
				   .fetchSource(false)
			       .docValueField("txid")
				   .docValueField("gxid")
				   .docValueField("objHash")
				   .docValueField("startTime")
				   .docValueField("elapsed")
				   .docValueField("service")
				   .docValueField("sqlCount")
				   .docValueField("sqlTime")
				   .docValueField("ipaddr")
				   .docValueField("kbytes")
				   .docValueField("cpu")
				   .docValueField("rsCount")
				   .docValueField("updateCount")
				   .docValueField("apicallTime")
				   .docValueField("apicallCount")
				   .docValueField("serviceParamKey")
				   .docValueField("referer")
				   .docValueField("error");
			if ( conf.print_es_query ) {
				Logger.println(builder.toString());
			}
			builder.query(queryBuilder);
			searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			RestHighLevelClient client = ConnectionManager.getInstance().getClient();
			SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
			SearchHit[] searchHits = searchResponse.getHits().getHits();
			
			for (int i = 0; i < searchHits.length; i++) {
				Map<String, Object> valueMap = new HashMap<>();
				for(DocumentField field: searchHits[i].getFields().values()) {
					String fieldName = field.getName();
					if ( fieldName.equals("service") ) {
						valueMap.put(fieldName, textReader.getString("service",Long.valueOf(field.getValue().toString())));
					} else if ( fieldName.equals("referer") ) {
						valueMap.put(fieldName, textReader.getString("referer",Long.valueOf(field.getValue().toString())));
					} else if (fieldName.equals("gxid") || fieldName.equals("txid")) {
						valueMap.put(fieldName, field.getValue().toString());
					} else {
						valueMap.put(field.getName(), field.getValue());
					}
				}
				resultList.add(valueMap);
			}
			
			if ( conf.print_es_query_result ) {
				QueryUtil.print(resultList);
			}
		} catch (Exception ex) {
			Logger.println(ex);
		}
		return resultList;
	}
	
	
	/**
	 * Runs LoadXLogInfo once with fixed millisecond bounds, three object hashes and an elapsed
	 * window.
	 */
	public static void testSearchXLog() {
		XLogInfoSearchArgs args = new XLogInfoSearchArgs();
		args.from = DateUtil.getTime("2019-07-05 11:50:00", "yyyy-MM-dd HH:mm:ss.ZZZ");
		args.to = DateUtil.getTime("2019-07-05 11:55:00", "yyyy-MM-dd HH:mm:ss.ZZZ");
		
		// The parsed bounds above are replaced by these fixed millisecond values before the query
		// runs.
		args.from = 1563272588385L;
		args.to = 1563284282806L;
		args.objList.add(-2070370268);
		args.objList.add(-1987651485);
		args.objList.add(1713870176);
		args.fromElapsed = 0;
		args.toElapsed = 29683;
		new XLogESRD().LoadXLogInfo(args);
	}
	
	/**
	 * Prints the top-N JSON for fixed bounds and three object hashes; args.kind and args.top keep
	 * their defaults from TopTxSearchArgs.
	 */
	public static void testLoadTopNTx() throws Exception {
		TopTxSearchArgs args = new TopTxSearchArgs();
		args.from = 1558537200000L;
		args.to = 1558623599000L;
		args.objList.add(1715778397);
		args.objList.add(-1987651485);
		args.objList.add(-2070370268);
		System.out.println(new XLogESRD().LoadTopNTransaction(args));
	}
	
	/**
	 * Writes two minimal documents, each with only objHash and endTime, in one bulk request; each
	 * goes to the index named by the UTC day of its endTime.
	 */
	public static void test1() throws IOException {
		BulkRequest bulkRequest = new BulkRequest();
		XLogPack p = new XLogPack();
		p.endTime = 1558533600000L;
		p.objHash = 1233;
		
		
		IndexRequest indexRequest = new IndexRequest(String.format("xlog-info-%s",DateTimeUtil.yyyymmdd_utc(p.endTime)));
		XContentBuilder builder = XContentFactory.jsonBuilder()
				.startObject()
				.field("objHash", p.objHash)
				.field("endTime", p.endTime);
		builder.endObject();
		bulkRequest.add(indexRequest.source(builder));
		
		
		p = new XLogPack();
		p.endTime = 1558620000000L;
		p.objHash = 1233;
		
		indexRequest = new IndexRequest(String.format("xlog-info-%s",DateTimeUtil.yyyymmdd_utc(p.endTime)));
		builder = XContentFactory.jsonBuilder()
				.startObject()
				.field("objHash", p.objHash)
				.field("endTime", p.endTime);
		builder.endObject();
		bulkRequest.add(indexRequest.source(builder));
		ConnectionManager.getInstance().getClient().bulk(bulkRequest,RequestOptions.DEFAULT);
	}
	
	/**
	 * Runs the resource trend for one object and one service over a span that takes the 5-minute
	 * bucket branch.
	 */
	public static void testLoadTxResourceHisto() throws Exception {
		long from = DateUtil.getTime("2019-05-21 00:00:01", "yyyy-MM-dd HH:mm:ss");
		long to = DateUtil.getTime("2019-05-21 23:00:01", "yyyy-MM-dd HH:mm:ss");
		
		XLogInfoSearchArgs args = new XLogInfoSearchArgs();
		args.from = from;
		args.to = to;
		args.objList.add(-2070370268);
		args.serviceHash = -1889428097L;
		new XLogESRD().LoadTxResourceHisto(args);
	}
	
	/**
	 * Builds the call tree for one fixed gxid, locating indexes from its start time.
	 */
	public static void testLoadTransactionDetail() throws Exception {
		long gxid = -1058028034782408039L;
		long startTime = 1563840064491L;
		new XLogESRD().LoadTransactionDetail(gxid, startTime);
	}
	
	/**
	 * Looks up one fixed txid, locating indexes from its start time.
	 */
	public static void testLoadXLogInfoByTxid() throws Exception {
		long txid = 7059910455111054984L;
		long startTime = 1562307697427L;
		new XLogESRD().LoadXLogInfoByTxid(txid, startTime);
	}

	/**
	 * Prints the bounds parsed from text, then runs the heat map with fixed millisecond bounds and
	 * a list of object hashes.
	 */
	public static void testLoadXLogHistogram() throws Exception {
		long from = DateUtil.getTime("2019-08-06 12:00:00", "yyyy-MM-dd HH:mm:ss");
		long to = DateUtil.getTime("2019-08-07 12:00:00", "yyyy-MM-dd HH:mm:ss");
		System.out.println("from : " + from );
		System.out.println("to : " + to);
		
		XLogInfoSearchArgs args = new XLogInfoSearchArgs();
		args.from = 1565060656000L;
		args.to = 1565147056000L;
		args.objList.add(1263888776);
		args.objList.add(-765708238);
		args.objList.add(-1835481787);
		args.objList.add(-1908512389);
		args.objList.add(-2111251209);
		args.objList.add(1575753724);
		args.objList.add(-1634832183);
		args.objList.add(-1782861358);
		args.objList.add(1713870176);
		args.objList.add(-991607226);
		args.objList.add(-13712166);
		new XLogESRD().LoadXLogHistogram(args);
	}
	
	/**
	 * Runs the area chart query with fixed bounds, a long list of object hashes and one service
	 * hash.
	 */
	public static void testLoadXLogHistogramAdditionalData() throws Exception {
		XLogInfoSearchArgs args = new XLogInfoSearchArgs();
		args.from = 1563288012000L;
		args.to = 1563374412000L;
		
		args.objList.add(-1452435483);
		args.objList.add(-2028933536);
		args.objList.add(-1712028694);
		args.objList.add(-1923599460);
		args.objList.add(-1970214543);
		args.objList.add(-1272959194);
		args.objList.add(-893048619);
		args.objList.add(-1135660815);
		args.objList.add(-1122427380);
		args.objList.add(-1240966031);
		args.objList.add(-926115517);
		args.objList.add(-1141602060);
		args.objList.add(-1263682408);
		args.objList.add(-1747291446);
		args.objList.add(-1938428109);
		args.objList.add(-1316641215);
		args.objList.add(-765708238);
		args.objList.add(1575753724);
		args.objList.add(-1634832183);
		args.objList.add(-1908512389);
		args.objList.add(1263888776);
		args.objList.add(-991607226);
		args.objList.add(-13712166);
		args.objList.add(-1782861358);
		args.objList.add(1713870176);
		args.objList.add(-2111251209);
		args.objList.add(-1835481787);
		args.serviceHash = -827505380L;

		new XLogESRD().LoadXLogHistogramAdditionalData(args);
	}
	
	/**
	 * Runs the heat map test and then closes the shared connection; any exception is printed, and
	 * the close call is skipped when the test throws.
	 */
	public static void main(String[] args) {
		try {
			testLoadXLogHistogram();
			ConnectionManager.getInstance().close();
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}
}
