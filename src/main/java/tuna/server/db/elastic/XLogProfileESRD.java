/*
 * Reads transaction profile steps and SQL statistics from daily Elasticsearch indices whose names
 * start with xlog-profile-. readXLogProfile fetches the steps of one transaction and maps each hit
 * to a typed Step chosen by its type code. It then resolves hashed texts in two passes: first with
 * per-step lookups through TextSearchHelper, then with one batch lookup through TextESRD for
 * anything still missing. The other public methods aggregate SQL3 steps over a time range,
 * searching every day index that covers it: a top-N table per statement hash, a plain count, and a
 * paged time histogram of averages. Each method gets its client from ConnectionManager and prints
 * its query and result when the matching conf flags are set.
 */
package tuna.server.db.elastic;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.DateHistogramValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.Avg;
import org.elasticsearch.search.aggregations.metrics.ParsedExtendedStats;
import org.elasticsearch.search.aggregations.metrics.ValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

import scouter.db.elastic.vo.ElapsedTimeRatioVo;
import scouter.db.elastic.vo.step.ApiStep;
import scouter.db.elastic.vo.step.ApiSumStep;
import scouter.db.elastic.vo.step.DispatchStep;
import scouter.db.elastic.vo.step.DumpStep;
import scouter.db.elastic.vo.step.HashedMsgStep;
import scouter.db.elastic.vo.step.MethodStep;
import scouter.db.elastic.vo.step.MethodSumStep;
import scouter.db.elastic.vo.step.MsgStep;
import scouter.db.elastic.vo.step.ParamMsgStep;
import scouter.db.elastic.vo.step.SQLStep;
import scouter.db.elastic.vo.step.SingleStep;
import scouter.db.elastic.vo.step.SocketStep;
import scouter.db.elastic.vo.step.SocketSumStep;
import scouter.db.elastic.vo.step.SqlSumStep;
import scouter.db.elastic.vo.step.Step;
import scouter.db.elastic.vo.step.SummaryStep;
import scouter.db.elastic.vo.step.ThreadSumitStep;
import scouter.lang.args.TopSqlSearchArgs;
import scouter.lang.args.XLogProfileSearchArgs;
import scouter.lang.step.StepEnum;
import scouter.server.Logger;
import scouter.server.util.QueryUtil;
import scouter.util.DateTimeHelper;
import scouter.util.DateTimeUtil;
import scouter.util.DateUtil;
import scouter.util.HashUtil;

import tuna.server.ConfigureT2;
import tuna.server.text.cache.LocalTextCache;

/**
 * Besides conf and the shared formatter, which are both set up in the constructor, instances hold
 * no state. Each public method builds its own request objects and returns a freshly built result,
 * so one instance can serve repeated calls.
 */
public class XLogProfileESRD {

    /**
     * Comes from the ConfigureT2 singleton. It supplies the fetch size, the lower elapsed bound
     * for METHOD steps, the composite page size, and the two flags that print the query and the
     * result.
     */
    private ConfigureT2 conf;

    /**
     * One formatter serves every average and standard deviation that this class outputs, so all
     * numeric strings share the settings applied in the constructor.
     */
    NumberFormat nf        = NumberFormat.getInstance();
    /**
     * A singleton used for the first-pass text lookups in readXLogProfile. Each call receives the
     * shared TextSearchInfo for the current profile.
     */
    TextSearchHelper textSearchHelper = TextSearchHelper.getInstance();

    public XLogProfileESRD(){
        conf = ConfigureT2.getInstance();

        // With grouping off and at most three fraction digits, an average of 12345.6789 is written
        // as "12345.679" rather than "12,345.679". Whole values such as 40.0 come out as "40".
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(3);
    }

    /**
     * Returns a map with "profile" (the step list), "ratio", "total" and, when args.error is
     * non-zero, "error". It returns null when the day index has no hits for the transaction, and
     * also when any exception is thrown, because the catch below only logs.
     */
    public Map<String, Object> readXLogProfile(XLogProfileSearchArgs args) {
        try {
            Map<String, Object> result = new HashMap<>();

            // Because the source is turned off below, hit.field() can return only the values
            // requested here as doc values. A column absent from a document yields null, so each
            // optional column needs a null check before getValue(). A missing column that is read
            // without a check throws, and the outer catch then turns the whole call into null.
            String[] colList = new String[]{
                    "time",
                    "elapsed",
                    "type",
                    "objHash",
                    "service",
                    "txid",
                    "parent",
                    "index",
                    "startTime",
                    "sHash",
                    "sElapsed",
                    "sTxid",
                    "cputime",
                    "lvalue1", // error hash
                    "ivalue1",
                    "ivalue2",
                    "ivalue3",
                    "tvalue1",
                    "tvalue2",
                    "bvalue1"
            };

            // The index is picked from the UTC calendar day of args.time, so only that single
            // day's index is searched. A transaction time just after midnight UTC maps to the new
            // day's index, even if local time is still the previous day.
            String yyyymmdd = DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone("UTC")).yyyymmdd(args.time);

            SearchRequest searchRequest = new SearchRequest(String.format("xlog-profile-%s", yyyymmdd));
            SearchSourceBuilder builder = new SearchSourceBuilder();
            // This size and the size(args.size) call in the chain below set the same property of
            // the builder, and the later call replaces the earlier value.
            builder.size(conf.es_query_fetch_size);
            // The two term filters on txid and objHash narrow the hits to one transaction on one
            // object, and filter context skips scoring. from and size then page through that
            // transaction's steps.
            builder.query(QueryBuilders.boolQuery()
                    .filter(QueryBuilders.termsQuery("txid", new Long[]{args.txid}))
                    .filter(QueryBuilders.termsQuery("objHash", new Integer[]{args.objHash})))
                    .from(args.from)
                    .size(args.size)
                    .fetchSource(false);

            // When elapsedOrderBy is set, the slowest steps come first. Otherwise steps are sorted
            // by their recorded index, ascending by default, which keeps execution order.
            if(args.elapsedOrderBy){
                builder.sort("sElapsed", SortOrder.DESC);
            }else{
                builder.sort("index");
            }

            // Every listed column is requested as a doc value. These are the only per-hit values
            // the switch below can read.
            for(String col : colList){
                builder.docValueField(col);
            }

            if(conf.print_es_query) {
                Logger.println(builder.toString());
            }

            searchRequest.source(builder);

            // The same client is reused below for the optional error-text request.
            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

            SearchHit[] searchHits = searchResponse.getHits().getHits();

            // No hits yields null, not an empty map, so callers must tell "not found" apart from
            // an empty profile themselves.
            if(searchHits.length == 0){
                return null;
            }

            // ratioVo sums elapsed times by kind. SQL steps add to sqlTime and API call steps add
            // to apiTime; other step types add nothing.
            ElapsedTimeRatioVo ratioVo = new ElapsedTimeRatioVo();
            List<Step> stepList = new ArrayList<>();

            long profileTime = Long.valueOf(searchHits[0].field("time").getValue().toString());

            // Collects the category and hash pairs to be resolved in one batch after the loop. It
            // is passed to every searchText call, and DUMP steps add their stack hashes to it
            // directly.
            TextSearchInfo textSearchInfo = new TextSearchInfo();

            for(int i=0 ; i<searchHits.length ; i++) {

                // The type code read from each hit picks the Step subclass. A code that no case
                // handles falls through the switch, so that hit adds nothing to the list.
                byte stepType = Byte.valueOf(searchHits[i].field("type").getValue().toString());

                switch (stepType) {
                    case StepEnum.METHOD:
                    case StepEnum.METHOD2:
                        MethodStep mstep = new MethodStep();
                        // setStepSingleCommon copies parent, index, startTime and type, and the
                        // second pass later switches on that type.
                        setStepSingleCommon(mstep, searchHits[i]);
                        mstep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        mstep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        mstep.cputime = Integer.valueOf(searchHits[i].field("cputime").getValue().toString());
                        // The method text is looked up before the elapsed filter below, so even a
                        // step that gets dropped still costs a lookup.
                        mstep.msg = textSearchHelper.searchText(textSearchInfo, "method", (int) mstep.hash);
                        // Only METHOD steps are filtered here. With a lower bound of 5, a step of
                        // 3 ms is left out of the list and out of "total", while one of exactly 5
                        // ms is kept. All other step types are always added.
                        if (mstep.elapsed >= conf.xlog_profile_read_lower_bound_ms) {
                            stepList.add(mstep);
                        }
                        break;
                    case StepEnum.SQL:
                    case StepEnum.SQL2:
                    case StepEnum.SQL3:
                        SQLStep sqlStep = new SQLStep();

                        // The step is added before its fields are filled. The list holds the same
                        // object, so filling it afterwards still shows up in the result.
                        stepList.add(sqlStep);
                        setStepSingleCommon(sqlStep, searchHits[i]);

                        sqlStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        sqlStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        sqlStep.cputime = Integer.valueOf(searchHits[i].field("cputime").getValue().toString());
                        sqlStep.param = searchHits[i].field("tvalue1").getValue().toString();
                        // The fetched row count is not in the stored step (upstream agents do not send it).
                        if (searchHits[i].field("ivalue2") != null) {
                            // fetchCount is set only when ivalue2 exists in the document;
                            // otherwise the field keeps whatever default SQLStep gives it.
                            sqlStep.fetchCount = Integer.valueOf(searchHits[i].field("ivalue2").getValue().toString());
                        }
                        sqlStep.errHash = Long.valueOf(searchHits[i].field("lvalue1").getValue().toString());

                        // Every SQL step's elapsed time adds to sqlTime; for example, two steps of
                        // 120 ms and 30 ms give 150.
                        ratioVo.sqlTime += sqlStep.elapsed;

                        sqlStep.sql = textSearchHelper.searchText(textSearchInfo, "sql", (int) sqlStep.hash);
                        // An errHash of 0 means the step recorded no error, so the error text is
                        // looked up only for non-zero hashes. The same rule is used in the second
                        // pass.
                        if (sqlStep.errHash != 0L) {
                            sqlStep.errText = textSearchHelper.searchText(textSearchInfo, "error", (int) sqlStep.errHash);
                        }
                        break;

                    case StepEnum.MESSAGE:

                        MsgStep msgStep = new MsgStep();
                        stepList.add(msgStep);

                        setStepSingleCommon(msgStep, searchHits[i]);

                        // A MESSAGE step stores its text inline in tvalue1, so it needs no hash
                        // lookup and no second pass.
                        msgStep.msg = searchHits[i].field("tvalue1").getValue().toString();

                        break;

                    case StepEnum.SOCKET:

                        SocketStep ssStep = new SocketStep();

                        stepList.add(ssStep);
                        setStepSingleCommon(ssStep, searchHits[i]);

                        ssStep.addr = searchHits[i].field("tvalue1").getValue().toString();
                        ssStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        ssStep.port = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());
                        ssStep.errHash = Long.valueOf(searchHits[i].field("lvalue1").getValue().toString());

                        if (ssStep.errHash != 0L) {
                            ssStep.errText = textSearchHelper.searchText(textSearchInfo, "error", (int) ssStep.errHash);
                        }

                        // The message is built from the address and port. For example, address
                        // "dbhost" and port 5432 give "Socket Open:dbhost:5432".
                        StringBuilder socketBuilder = new StringBuilder();
                        socketBuilder.append("Socket Open")
                                .append(":")
                                .append(ssStep.addr)
                                .append(":")
                                .append(ssStep.port);
                        ssStep.msg = socketBuilder.toString();

                        break;

                    case StepEnum.APICALL:
                    case StepEnum.APICALL2:
                        ApiStep apiStep = new ApiStep();

                        stepList.add(apiStep);
                        setStepSingleCommon(apiStep, searchHits[i]);

                        // sTxid carries the transaction id that sits on the other side of the
                        // call, kept separate from the profile's own txid.
                        apiStep.txid = Long.valueOf(searchHits[i].field("sTxid").getValue().toString());
                        apiStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());

                        apiStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        apiStep.cputime = Integer.valueOf(searchHits[i].field("cputime").getValue().toString());
                        apiStep.errHash = Long.valueOf(searchHits[i].field("lvalue1").getValue().toString());
                        // tvalue1 is optional for API calls; without it, addr keeps the ApiStep
                        // default.
                        if (searchHits[i].field("tvalue1") != null) {
                            apiStep.addr = searchHits[i].field("tvalue1").getValue().toString();
                        }

                        if (apiStep.errHash != 0L) {
                            apiStep.errText = textSearchHelper.searchText(textSearchInfo, "error", (int) apiStep.errHash);
                        }

                        ratioVo.apiTime += apiStep.elapsed;

                        StringBuilder sb = new StringBuilder();
                        // msg (the address followed by the call text) is set only when the text is
                        // found now. Otherwise it stays null, and the second pass builds it from
                        // the batch cache.
                        String info = textSearchHelper.searchText(textSearchInfo, "apicall", (int) apiStep.hash);
                        if (info != null) {
                            sb.append(apiStep.addr)
                                    .append(info);
                            apiStep.msg = sb.toString();
                        }

                        break;

                    case StepEnum.THREAD_SUBMIT:

                        ThreadSumitStep tsStep = new ThreadSumitStep();

                        stepList.add(tsStep);
                        setStepSingleCommon(tsStep, searchHits[i]);

                        tsStep.txid = Long.valueOf(searchHits[i].field("sTxid").getValue().toString());
                        tsStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        tsStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        tsStep.cputime = Integer.valueOf(searchHits[i].field("cputime").getValue().toString());
                        tsStep.errHash = Long.valueOf(searchHits[i].field("lvalue1").getValue().toString());

                        if (tsStep.errHash != 0L) {
                            tsStep.errText = textSearchHelper.searchText(textSearchInfo, "error", (int) tsStep.errHash);
                        }

                        // msg is filled from a hash lookup now, and the second pass fills it only
                        // if it is still null.
                        tsStep.msg = textSearchHelper.searchText(textSearchInfo, "error", (int) tsStep.hash);
                        break;

                    case StepEnum.HASHED_MESSAGE:
                        HashedMsgStep hmStep = new HashedMsgStep();

                        stepList.add(hmStep);
                        setStepSingleCommon(hmStep, searchHits[i]);

                        hmStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        hmStep.msg = textSearchHelper.searchText(textSearchInfo, "hmsg", (int) hmStep.hash);
                        // For hashed messages, ivalue1 holds the integer parameter that goes with
                        // the text.
                        hmStep.iparam = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());

                        break;

                    case StepEnum.METHOD_SUM:

                        MethodSumStep methodSumStep = new MethodSumStep();

                        stepList.add(methodSumStep);
                        // Summary steps go through setSummaryStepCommon, which copies only index.
                        // Parent, startTime and type are not read from the hit for these classes.
                        setSummaryStepCommon(methodSumStep, searchHits[i]);

                        methodSumStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        methodSumStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        // For METHOD_SUM, ivalue1 is the call count and sElapsed is the summed
                        // elapsed time carried by the step.
                        methodSumStep.count = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());

                        methodSumStep.msg = textSearchHelper.searchText(textSearchInfo, "method", (int) methodSumStep.hash);

                        break;

                    case StepEnum.DUMP: {
                        DumpStep dsStep = new DumpStep();
                        stepList.add(dsStep);

                        // The dump message starts with tvalue1 plus a line separator. Stack lines
                        // are appended only in the second pass, once their texts are known.
                        setStepSingleCommon(dsStep, searchHits[i]);

                        StringBuilder stackBuilder = new StringBuilder();
                        stackBuilder.append(searchHits[i].field("tvalue1").getValue().toString()).append(System.getProperty("line.separator"));

                        // Without tvalue2, hashes stays null, msg is just the first line, and the
                        // second pass leaves this step alone.
                        if(searchHits[i].field("tvalue2") == null){

                        }else{
                            // tvalue2 holds comma-separated integer stack hashes, for example
                            // "12,-7,40". Each one is parsed and queued under "stackelem" in the
                            // same order, so the second pass can rebuild the stack. An entry that
                            // is not an integer throws NumberFormatException, and the method then
                            // returns null.
                            dsStep.hashes = searchHits[i].field("tvalue2").getValue().toString();
                            String[] stacks = dsStep.hashes.split(",");
                            for(int k=0 ; k<stacks.length ; k++){
                                int stackHash = Integer.parseInt(stacks[k]);
                                textSearchInfo.add("stackelem", stackHash);
                            }

                        }
                        dsStep.msg = stackBuilder.toString();

                        break;
                    }
                    case StepEnum.DISPATCH: {
                        DispatchStep dstep = new DispatchStep();
                        stepList.add(dstep);

                        setStepSingleCommon(dstep, searchHits[i]);

                        dstep.txid = Long.valueOf(searchHits[i].field("sTxid").getValue().toString());
                        dstep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        dstep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        dstep.cputime = Integer.valueOf(searchHits[i].field("cputime").getValue().toString());
                        dstep.errHash = Long.valueOf(searchHits[i].field("lvalue1").getValue().toString());

                        if (dstep.errHash != 0L) {
                            dstep.errText = textSearchHelper.searchText(textSearchInfo, "error", (int) dstep.errHash);
                        }

                        // msg is looked up in the "apicall" category, the same one that API call
                        // steps use.
                        dstep.msg = textSearchHelper.searchText(textSearchInfo, "apicall", (int) dstep.hash);

                        break;
                    }
                    case StepEnum.PARAMETERIZED_MESSAGE: {
                        ParamMsgStep psStep = new ParamMsgStep();
                        stepList.add(psStep);

                        setStepSingleCommon(psStep, searchHits[i]);

                        psStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        psStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        // The parameters are not in the stored step (upstream's step gives no text of them).
                        if (searchHits[i].field("tvalue1") != null) {
                            psStep.param = searchHits[i].field("tvalue1").getValue().toString();
                        }
                        // ivalue1 holds the level of the parameterized message, and tvalue1, when
                        // present, holds its parameters.
                        psStep.level = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());
                        psStep.msg = textSearchHelper.searchText(textSearchInfo, "hmsg", (int) psStep.hash);

                        break;
                    }
                    case StepEnum.SQL_SUM: {
                        SqlSumStep sqlSumStep = new SqlSumStep();
                        stepList.add(sqlSumStep);

                        setSummaryStepCommon(sqlSumStep, searchHits[i]);

                        sqlSumStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        sqlSumStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        // For SQL_SUM, ivalue1 is the execution count and ivalue2 is the error
                        // count.
                        sqlSumStep.count = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());
                        sqlSumStep.msg = textSearchHelper.searchText(textSearchInfo, "sql", (int) sqlSumStep.hash);
                        sqlSumStep.errCount = Integer.valueOf(searchHits[i].field("ivalue2").getValue().toString());

                        break;
                    }

                    case StepEnum.SOCKET_SUM: {
                        SocketSumStep socketSumStep = new SocketSumStep();
                        stepList.add(socketSumStep);

                        setSummaryStepCommon(socketSumStep, searchHits[i]);

                        // SOCKET_SUM lays out its columns differently from the other sums: ivalue1
                        // is the port, ivalue2 the count and ivalue3 the error count. Any edit to
                        // the mapping must keep that layout.
                        socketSumStep.addr = searchHits[i].field("tvalue1").getValue().toString();
                        socketSumStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        socketSumStep.count = Integer.valueOf(searchHits[i].field("ivalue2").getValue().toString());
                        socketSumStep.port = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());
                        socketSumStep.errCount = Integer.valueOf(searchHits[i].field("ivalue3").getValue().toString());

                        break;
                    }

                    case StepEnum.APICALL_SUM: {
                        ApiSumStep apiSumStep = new ApiSumStep();

                        stepList.add(apiSumStep);
                        setSummaryStepCommon(apiSumStep, searchHits[i]);

                        apiSumStep.hash = Long.valueOf(searchHits[i].field("sHash").getValue().toString());
                        apiSumStep.elapsed = Integer.valueOf(searchHits[i].field("sElapsed").getValue().toString());
                        // For APICALL_SUM, ivalue1 is the call count and ivalue2 the error count,
                        // the same layout as SQL_SUM.
                        apiSumStep.count = Integer.valueOf(searchHits[i].field("ivalue1").getValue().toString());

                        // The summary text is looked up in the "method" category, both here and in
                        // the second pass.
                        apiSumStep.msg = textSearchHelper.searchText(textSearchInfo, "method", (int) apiSumStep.hash);
                        apiSumStep.errCount = Integer.valueOf(searchHits[i].field("ivalue2").getValue().toString());

                        break;
                    }
                }
            }

            if(conf.print_es_query_result){
                QueryUtil.print(stepList);
            }

            // The batch pass runs only when something was queued. Each case below fills only
            // fields that are still null, so a text found in the first pass is never overwritten.
            if(textSearchInfo.getSize() > 0){
                // A single request returns a LocalTextCache for all queued pairs, which is then
                // read by category and hash, one step at a time.
                LocalTextCache localTextCache = TextESRD.getInstance().getString(textSearchInfo);

                for(Step step : stepList){
                    switch (step.type){
                        case StepEnum.METHOD2:
                        case StepEnum.METHOD:
                            MethodStep mstep = (MethodStep)step;

                            if(mstep.msg == null){
                                mstep.msg = localTextCache.get("method", (int)mstep.hash);
                            }
                            break;

                        case StepEnum.SQL:
                        case StepEnum.SQL2:
                        case StepEnum.SQL3:
                            SQLStep sqlStep = (SQLStep)step;

                            if(sqlStep.sql == null){
                                sqlStep.sql = localTextCache.get("sql", (int)sqlStep.hash);
                            }

                            // The error text is filled only for steps that have an error and whose
                            // text the first pass did not find.
                            if(sqlStep.errHash != 0L && sqlStep.errText == null){
                                sqlStep.errText = localTextCache.get("error", (int)sqlStep.errHash);
                            }
                            break;

                        case StepEnum.SOCKET:

                            SocketStep ssStep = (SocketStep)step;

                            if(ssStep.errHash != 0L && ssStep.errText == null){
                                ssStep.errText = localTextCache.get("error", (int)ssStep.errHash);
                            }

                            break;

                        case StepEnum.APICALL:
                        case StepEnum.APICALL2:
                            ApiStep apiStep = (ApiStep)step;

                            if(apiStep.errHash != 0L && apiStep.errText == null){
                                apiStep.errText = localTextCache.get("error", (int)apiStep.errHash);
                            }

                            // If info is missing from the cache, msg becomes an empty string
                            // instead of null. After this pass, an API call step's msg is never
                            // null.
                            if(apiStep.msg == null){
                                StringBuilder sb = new StringBuilder();
                                String info = localTextCache.get("apicall", (int)apiStep.hash);
                                if(info != null) {
                                    sb.append(apiStep.addr)
                                            .append(info);
                                }
                                apiStep.msg = sb.toString();
                            }
                            break;

                        case StepEnum.THREAD_SUBMIT:
                            ThreadSumitStep tsStep = (ThreadSumitStep)step;

                            if(tsStep.errHash != 0L && tsStep.errText == null){
                                tsStep.errText = localTextCache.get("error", (int)tsStep.errHash);
                            }

                            if(tsStep.msg == null) {
                                tsStep.msg = localTextCache.get("error", (int)tsStep.hash);
                            }
                            break;

                        case StepEnum.HASHED_MESSAGE:
                            HashedMsgStep hmStep = (HashedMsgStep)step;

                            if(hmStep.msg == null) {
                                hmStep.msg = localTextCache.get("hmsg", hmStep.hash);
                            }

                            break;

                        case StepEnum.METHOD_SUM:
                            MethodSumStep methodSumStep = (MethodSumStep)step;

                            if(methodSumStep.msg == null) {
                                methodSumStep.msg = localTextCache.get("method", (int)methodSumStep.hash);
                            }
                            break;

                        case StepEnum.DUMP: {
                            DumpStep dsStep = (DumpStep)step;

                            // Each hash in the stored list is resolved and appended with a line
                            // separator after the first line. For "12,40", msg becomes the first
                            // line followed by the texts for 12 and 40, in that order.
                            if(dsStep.hashes != null) {
                                StringBuilder stackBuilder = new StringBuilder();

                                String[] stacks = dsStep.hashes.split(",");

                                for (int k = 0; k < stacks.length; k++) {
                                    int stackHash = Integer.parseInt(stacks[k]);
                                    String stack = localTextCache.get("stackelem", stackHash);
                                    stackBuilder.append(stack).append(System.getProperty("line.separator"));
                                }
                                dsStep.msg = dsStep.msg + stackBuilder.toString();
                            }
                            break;
                        }
                        case StepEnum.DISPATCH: {
                            DispatchStep dstep = (DispatchStep)step;

                            if(dstep.errHash != 0L && dstep.errText == null){
                                dstep.errText = localTextCache.get("error", (int)dstep.errHash);
                            }

                            if(dstep.msg == null) {
                                dstep.msg = localTextCache.get("apicall", (int)dstep.hash);
                            }

                            break;
                        }
                        case StepEnum.PARAMETERIZED_MESSAGE: {
                            ParamMsgStep psStep = (ParamMsgStep)step;
                            if(psStep.msg == null) {
                                psStep.msg = localTextCache.get("hmsg", (int)psStep.hash);
                            }

                            break;
                        }
                        case StepEnum.SQL_SUM: {
                            SqlSumStep sqlSumStep = (SqlSumStep)step;

                            if(sqlSumStep.msg == null) {
                                sqlSumStep.msg = localTextCache.get("sql", (int)sqlSumStep.hash);
                            }

                            break;
                        }

                        case StepEnum.SOCKET_SUM: {
                            SocketSumStep socketSumStep = new SocketSumStep();
                            break;
                        }

                        case StepEnum.APICALL_SUM: {
                            ApiSumStep apiSumStep = (ApiSumStep)step;

                            if(apiSumStep.msg == null) {
                                apiSumStep.msg = localTextCache.get("method", (int)apiSumStep.hash);
                            }
                            break;
                        }
                    }
                }
            }

            // "total" is the size of the list that was built. That is the number of hits on this
            // page minus any dropped METHOD steps, not the number of matching documents in the
            // index.
            result.put("profile", stepList);
            long totalCount = stepList.size();

            result.put("ratio", ratioVo);
            result.put("total", totalCount);
            // The error text is fetched only for a non-zero args.error. The request searches the
            // text-info index with term filters on hash and div "error", and returns only the
            // "text" field of the source.
            if(args.error != 0L){
                SearchRequest textSearchRequest = new SearchRequest("text-info");
                SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

                searchSourceBuilder.query(QueryBuilders.boolQuery().filter(QueryBuilders.termsQuery("hash", new Long[]{args.error}))
                        .filter(QueryBuilders.termsQuery("div", "error")));
                searchSourceBuilder.fetchSource("text", null);
                textSearchRequest.source(searchSourceBuilder);

                SearchResponse resresponse = client.search(textSearchRequest, RequestOptions.DEFAULT);

                // When no text document matches, "error" is an empty string, so the key is still
                // present whenever args.error is non-zero.
                String errorText = "";
                if(resresponse.getHits().getHits().length > 0) {
                    // Only the first matching document is used.
                    errorText = resresponse.getHits().getHits()[0].getSourceAsMap().get("text").toString();
                }
                result.put("error", errorText);
            }

            if(conf.print_es_query_result){
                QueryUtil.print(result);
            }

            return result;
        } catch (Exception ex) {
            Logger.println(ex);
        }

        return null;
    }

    /**
     * startTime is narrowed to an int, so it holds an offset within the transaction and not an
     * absolute epoch time.
     */
    private void setStepSingleCommon(SingleStep step, SearchHit hit) {
        step.parent = Integer.valueOf(hit.field("parent").getValue().toString());
        step.index = Integer.valueOf(hit.field("index").getValue().toString());
        step.startTime = Integer.valueOf(hit.field("startTime").getValue().toString());
        step.type = Byte.valueOf(hit.field("type").getValue().toString());
    }

    /**
     * Summary steps carry no parent or start time, so index is the only common column copied.
     */
    private void setSummaryStepCommon(SummaryStep step, SearchHit hit){
        step.index = Integer.valueOf(hit.field("index").getValue().toString());
    }

    /**
     * Returns a JSON string of the form {"result":[...]}, with one object per statement hash,
     * ranked by average elapsed time. It returns null when no index list can be formed for the
     * range, and rethrows any other failure after logging it.
     */
    public String LoadTopNSQL(TopSqlSearchArgs args) throws Exception {
        try {
            // Lists the daily index names, each starting with the prefix, that cover the range
            // from from to to. A null list means no search is made.
            List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-profile-", args.from, args.to);

            if (timeList == null) {
                return null;
            }

            String[] indexes = timeList.toArray(new String[timeList.size()]);

            SearchRequest searchRequest = new SearchRequest(indexes);

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.fetchSource(false)
                    .size(0);

            // Matches SQL3 steps whose time lies within the range inclusive, whose sElapsed is
            // above 0, that belong to one of the given objects, and whose service matches the
            // given service hash.
            QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery("time").gte(args.from).lte(args.to))
                    .filter(QueryBuilders.rangeQuery("sElapsed").gt(0))
                    .filter(QueryBuilders.termsQuery("objHash", args.objList))
                    .filter(QueryBuilders.matchQuery("service", args.serviceHash))
                    .filter(QueryBuilders.matchQuery("type", StepEnum.SQL3));

            // Buckets by statement hash and keeps args.top of them after ordering.
            TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms("topN").field("sHash")
                    .size(args.top);

            // A shard_size above 0 overrides how many candidate buckets each shard returns. A
            // value of 0 or less keeps the Elasticsearch default.
            if (args.shard_size > 0) {
                termsAggregationBuilder.shardSize(args.shard_size);
            }

            // rStat and uStat give full statistics over ivalue2 and ivalue1 of each statement's
            // steps. ivalue2 is the column readXLogProfile reads as fetchCount.
            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("rStat")
                    .field("ivalue2"));
            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("uStat")
                    .field("ivalue1"));

            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("elapsedStat")
                    .field("sElapsed"));
            // Counting sHash values within a bucket gives the number of matching SQL3 steps for
            // that statement, which is reported as "call".
            termsAggregationBuilder.subAggregation(AggregationBuilders.count("call")
                    .field("sHash"));
            // Ordering is by average elapsed time, descending, so a statement averaging 800 ms
            // ranks above one averaging 50 ms, however often the faster one ran.
            termsAggregationBuilder.order(BucketOrder.aggregation("elapsedStat.avg", false));

            searchSourceBuilder.query(queryBuilder);
            searchSourceBuilder.aggregation(termsAggregationBuilder);

            if(conf.print_es_query) {
                Logger.println(searchSourceBuilder.toString());
            }
            // LENIENT_EXPAND_OPEN lets the search skip day indices that do not exist, so a range
            // that covers days with no data still returns the days that have data.
            searchRequest.source(searchSourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);


            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

            Terms terms = searchResponse.getAggregations().get("topN");

            // Each bucket becomes one JSON object inside the "result" array.
            XContentBuilder resultBuilder = XContentFactory.jsonBuilder().startObject()
                    .startArray("result");

            for (Terms.Bucket bucket : terms.getBuckets()) {
                ParsedExtendedStats rsStat = bucket.getAggregations().get("rStat");
                ParsedExtendedStats elapsedStat = bucket.getAggregations().get("elapsedStat");
                ParsedExtendedStats updStat = bucket.getAggregations().get("uStat");

                long hash = bucket.getKeyAsNumber().longValue();

                // The name is resolved with a separate TextESRD lookup for each bucket. Max and
                // min use the aggregation's own string form, while averages and deviations go
                // through nf.
                resultBuilder.startObject()
                        .field("hash",hash)
                        .field("name", TextESRD.getInstance().getString(args.from, args.to, "sql", hash))
                        .field("maxElapsed", elapsedStat.getMaxAsString())
                        .field("minElapsed", elapsedStat.getMinAsString())
                        .field("avgElapsed", nf.format(elapsedStat.getAvg()))
                        .field("devElapsed", nf.format(elapsedStat.getStdDeviation()))

                        .field("maxR", rsStat.getMaxAsString())
                        .field("minR", rsStat.getMinAsString())
                        .field("avgR", nf.format(rsStat.getAvg()))
                        .field("devR", nf.format(rsStat.getStdDeviation()))

                        .field("maxU", updStat.getMaxAsString())
                        .field("minU", updStat.getMinAsString())
                        .field("avgU", nf.format(updStat.getAvg()))
                        .field("devU", nf.format(updStat.getStdDeviation()))
                        .field("call", ((ValueCount)bucket.getAggregations().get("call")).getValue())
                        .endObject();
            }

            resultBuilder.endArray().endObject();
            String json = Strings.toString(resultBuilder);
            // The JSON string is taken before the builder is closed.
            resultBuilder.close();

            if(conf.print_es_query_result){
                QueryUtil.print(json);
            }

            return json;
        } catch (Exception ex) {
            Logger.println(ex);
            throw ex;
        }
    }

    /**
     * Returns one map per statement hash with the same keys as LoadTopNSQL plus cputime
     * statistics. There is no service filter here, so statements across all services on the listed
     * objects are ranked. It returns null when no index list can be formed, and an empty list when
     * the response has no aggregations.
     */
    public List<Map<String, Object>> loadStatisticTopNSQL(TopSqlSearchArgs args) throws Exception {
        try {
            List<Map<String, Object>> result = new ArrayList<>();

            List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-profile-", args.from, args.to);

            if (timeList == null) {
                return null;
            }

            String[] indexes = timeList.toArray(new String[timeList.size()]);

            SearchRequest searchRequest = new SearchRequest(indexes);

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
            searchSourceBuilder.fetchSource(false)
                    .size(0);

            QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery("time").gte(args.from).lte(args.to))
                    .filter(QueryBuilders.rangeQuery("sElapsed").gt(0))
                    .filter(QueryBuilders.termsQuery("objHash", args.objList))
                    .filter(QueryBuilders.matchQuery("type", StepEnum.SQL3));

            TermsAggregationBuilder termsAggregationBuilder = AggregationBuilders.terms("topN").field("sHash")
                    .size(args.top);

            if (args.shard_size > 0) {
                termsAggregationBuilder.shardSize(args.shard_size);
            }

            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("rStat")
                    .field("ivalue2"));
            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("uStat")
                    .field("ivalue1"));

            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("elapsedStat")
                    .field("sElapsed"));
            // cputimeStat adds max, min, average and standard deviation of cputime per statement,
            // reported as the *Cputime keys.
            termsAggregationBuilder.subAggregation(AggregationBuilders.extendedStats("cputimeStat")
                    .field("cputime"));
            termsAggregationBuilder.subAggregation(AggregationBuilders.count("call")
                    .field("sHash"));

            // A kind of 1 ranks statements by call count. Any other value, including 0, ranks them
            // by average elapsed time descending.
            switch(args.kind){
                case 0:
                    termsAggregationBuilder.order(BucketOrder.aggregation("elapsedStat.avg", false));
                    break;
                case 1:
                    termsAggregationBuilder.order(BucketOrder.aggregation("call", false));
                    break;
                default:
                    termsAggregationBuilder.order(BucketOrder.aggregation("elapsedStat.avg", false));
                    break;
            }



            searchSourceBuilder.query(queryBuilder);
            searchSourceBuilder.aggregation(termsAggregationBuilder);

            if(conf.print_es_query) {
                Logger.println(searchSourceBuilder.toString());
            }
            searchRequest.source(searchSourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);


            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

            // With no aggregations in the response, the method returns the still empty list rather
            // than null.
            if(searchResponse.getAggregations() == null){
                return result;
            }

            Terms terms = searchResponse.getAggregations().get("topN");

            for (Terms.Bucket bucket : terms.getBuckets()) {
                ParsedExtendedStats rsStat = bucket.getAggregations().get("rStat");
                ParsedExtendedStats elapsedStat = bucket.getAggregations().get("elapsedStat");
                ParsedExtendedStats cputimeStat = bucket.getAggregations().get("cputimeStat");
                ParsedExtendedStats updStat = bucket.getAggregations().get("uStat");

                long hash = bucket.getKeyAsNumber().longValue();

                Map<String, Object> innerMap = new HashMap<>();

                innerMap.put("hash", hash);
                // Each bucket's name is fetched by its own lookup over the same time range.
                innerMap.put("name", TextESRD.getInstance().getString(args.from, args.to, "sql", hash));
                innerMap.put("maxElapsed", elapsedStat.getMaxAsString());
                innerMap.put("minElapsed", elapsedStat.getMinAsString());
                innerMap.put("avgElapsed", nf.format(elapsedStat.getAvg()));
                innerMap.put("devElapsed", nf.format(elapsedStat.getStdDeviation()));

                innerMap.put("maxCputime", cputimeStat.getMaxAsString());
                innerMap.put("minCputime", cputimeStat.getMinAsString());
                innerMap.put("avgCputime", nf.format(cputimeStat.getAvg()));
                innerMap.put("devCputime", nf.format(cputimeStat.getStdDeviation()));


                innerMap.put("maxR", rsStat.getMaxAsString());
                innerMap.put("minR", rsStat.getMinAsString());
                innerMap.put("avgR", nf.format(rsStat.getAvg()));
                innerMap.put("devR", nf.format(rsStat.getStdDeviation()));

                innerMap.put("maxU", updStat.getMaxAsString());
                innerMap.put("minU", updStat.getMinAsString());
                innerMap.put("avgU", nf.format(updStat.getAvg()));
                innerMap.put("devU", nf.format(updStat.getStdDeviation()));
                innerMap.put("call", ((ValueCount)bucket.getAggregations().get("call")).getValue());

                result.add(innerMap);
            }

            if(conf.print_es_query_result){
                QueryUtil.print(result);
            }

            return result;
        } catch (Exception ex) {
            Logger.println(ex);
            throw ex;
        }
    }

    /**
     * Counts the SQL3 documents that match the same filters as loadStatisticTopNSQL. It returns 0
     * when no index list can be formed.
     */
    public int loadSQLTotalCount(TopSqlSearchArgs args) throws Exception {
        try {
            List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-profile-", args.from, args.to);

            if (timeList == null) {
                return 0;
            }

            String[] indexes = timeList.toArray(new String[timeList.size()]);

            CountRequest countRequest = new CountRequest(indexes);

            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

            QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery("time").gte(args.from).lte(args.to))
                    .filter(QueryBuilders.rangeQuery("sElapsed").gt(0))
                    .filter(QueryBuilders.termsQuery("objHash", args.objList))
                    .filter(QueryBuilders.matchQuery("type", StepEnum.SQL3));

            searchSourceBuilder.query(queryBuilder);

            if(conf.print_es_query) {
                Logger.println(searchSourceBuilder.toString());
            }
            // The count request uses the same lenient index options, so day indices with no data
            // are skipped.
            countRequest.source(searchSourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);


            RestHighLevelClient client = ConnectionManager.getInstance().getClient();
            CountResponse countResponse = client.count(countRequest, RequestOptions.DEFAULT);

            // The long count from Elasticsearch is narrowed to an int before it is returned.
            return (int)countResponse.getCount();
        } catch (Exception ex) {
            Logger.println(ex);
            throw ex;
        }
    }

    /**
     * Returns one map per time bucket with "time" as an epoch-millisecond string and, when
     * present, "elapsed" and "cpu" averages formatted by nf. It returns null when no index list
     * can be formed for the range.
     */
    public List<Map<String, Object>> loadSqlResourceHisto(TopSqlSearchArgs args) throws Exception {
        try {
            List<String> timeList = DateTimeUtil.getSearchRangeTime("xlog-profile-", args.from, args.to);

            if (timeList == null) {
                return null;
            }

            String[] indexes = timeList.toArray(new String[timeList.size()]);

            SearchRequest searchRequest = new SearchRequest(indexes);
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

            // Unlike the top-N queries, this one selects a single statement by args.hash and has
            // no sElapsed filter, so steps with zero elapsed time also count toward the averages.
            QueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery("time").gte(args.from).lte(args.to))
                    .filter(QueryBuilders.termsQuery("objHash", args.objList))
                    .filter(QueryBuilders.matchQuery("sHash", args.hash))
                    .filter(QueryBuilders.matchQuery("type", StepEnum.SQL3));

            List<CompositeValuesSourceBuilder<?>> compositeValuesSourceBuilderList = new ArrayList<>();
            DateHistogramValuesSourceBuilder histogramValuesSourceBuilder = new DateHistogramValuesSourceBuilder("time");

            // interval grows with the searched range: > 4 weeks, > 2 days, > 1 day, > 6 hours
            if(args.to - args.from > 2419200000L){
                // A range longer than 28 days (2,419,200,000 ms) uses one-hour buckets, which is
                // at most 24 per day.
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.hours(1));
            } else if(args.to - args.from > 172800000L){
                // A range of 3 days (259,200,000 ms) exceeds 172,800,000 but not 2,419,200,000, so
                // it gets 30-minute buckets, about 144 of them.
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(30));
            } else if(args.to - args.from > 86400000L){
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(10));
            } else if(args.to - args.from > 21600000L) {
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.minutes(5));
            } else {
                // Ranges of 6 hours or less use 30-second buckets, which gives up to 720 buckets
                // for a full 6 hours.
                histogramValuesSourceBuilder.dateHistogramInterval(DateHistogramInterval.seconds(30));
            }

            histogramValuesSourceBuilder.field("time");
            compositeValuesSourceBuilderList.add(histogramValuesSourceBuilder);

            // A composite aggregation is used so the buckets can be paged with an after key
            // instead of being returned in one response.
            CompositeAggregationBuilder aggBuilder = AggregationBuilders.composite("groupby", compositeValuesSourceBuilderList);

            // conf.es_composite_bucket_size sets the page size. The second size call below sets
            // the same value again.
            aggBuilder.subAggregation(AggregationBuilders.avg("sElapsedAvg").field("sElapsed"))
                    .size(conf.es_composite_bucket_size);

            aggBuilder.subAggregation(AggregationBuilders.avg("cputimeAvg").field("cputime"))
                    .size(conf.es_composite_bucket_size);

            sourceBuilder.query(queryBuilder)
                    .fetchSource(false)
                    .aggregation(aggBuilder)
                    .size(0);

            if(conf.print_es_query) {
                Logger.println(sourceBuilder.toString());
            }

            searchRequest.source(sourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);


            RestHighLevelClient client = ConnectionManager.getInstance().getClient();

            // These hold the paging state across iterations: the previous page's result supplies
            // the next after key, and bucketSize decides whether the loop continues.
            boolean initialSearch = true;
            int bucketSize = 0;
            ParsedComposite parsedComposite = null;

            List<Map<String, Object>> result = new ArrayList<>();

            do {
                if(!initialSearch){
                    // The request holds the same builder objects, so setting aggregateAfter on
                    // aggBuilder changes the next search to start after the last bucket of the
                    // previous page.
                    Map<String, Object> afterKey = parsedComposite.afterKey();
                    aggBuilder.aggregateAfter(afterKey);
                }else{
                    initialSearch = false;
                }

                SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);

                Aggregations aggs = searchResponse.getAggregations();

                // A response without aggregations ends the paging at once, leaving whatever
                // buckets were already collected.
                if (aggs == null) {
                    break;
                }

                parsedComposite = aggs.get("groupby");

                List<? extends ParsedComposite.ParsedBucket> bucketList = parsedComposite.getBuckets();
                // The loop stops only when a page comes back empty. A run of two full pages
                // therefore makes three requests, and the last one confirms there is nothing left.
                bucketSize = bucketList.size();

                for (ParsedComposite.ParsedBucket bucket : bucketList) {
                    // The key named "time" is the histogram bucket's start time in epoch
                    // milliseconds.
                    Long time = (Long)bucket.getKey().get("time");

                    Map<String, Object> innerMap = new HashMap<>();
                    innerMap.put("time", String.valueOf(time));

                    String elapsed = "0";
                    String cpu = "0";

                    Map<String, Aggregation> aggMap = bucket.getAggregations().getAsMap();

                    // Only the two known averages are copied, and each one is added to the map
                    // only when its aggregation is present in the bucket.
                    for(String key : aggMap.keySet()){
                        Object obj = aggMap.get(key);

                        if(key.equals("sElapsedAvg")){
                            elapsed = nf.format(((Avg)obj).getValue());
                            innerMap.put("elapsed", elapsed);
                        }else if(key.equals("cputimeAvg")){
                            cpu = nf.format(((Avg)obj).getValue());
                            innerMap.put("cpu", cpu);
                        }
                    }

                    result.add(innerMap);
                }
            } while (bucketSize > 0);

            if(conf.print_es_query_result){
                QueryUtil.print(result);
            }
            return result;
        } catch (Exception ex) {
            // Unlike the other methods, this prints the message to standard output instead of
            // Logger, then rethrows to the caller.
            System.out.println(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Builds fixed search arguments and runs readXLogProfile with them. The returned map is
     * discarded, so any output comes only from the print flags in conf.
     */
    public static void testLoadXLogProfile(){
        XLogProfileSearchArgs arg = new XLogProfileSearchArgs();

        arg.time = DateUtil.getTime("2020-02-01 14:00:01", "yyyy-MM-dd HH:mm:ss");
        arg.from = 0;
        arg.size = 1000;
        arg.txid = -8645702319798713016L;
        arg.objHash = 1713870176;
        arg.elapsedOrderBy = true;

        new XLogProfileESRD().readXLogProfile(arg);
    }

    /**
     * Runs LoadTopNSQL over a fixed range and service hash. Fields that are not assigned, such as
     * objList and top, keep the TopSqlSearchArgs defaults.
     */
    public static void testLoadTopSQLInfo() throws Exception {
        long from = 1560149177000L;
        long to = 1560152777000L;
        TopSqlSearchArgs args = new TopSqlSearchArgs();
        args.from = from;
        args.to = to;

        args.serviceHash = HashUtil.hash("/jpetstore/actions/Order.action");
        new XLogProfileESRD().LoadTopNSQL(args);
    }


    /**
     * Runs only the profile test; testLoadTopSQLInfo has to be called from here to be run.
     */
    public static void main(String[] args) throws Exception {
        testLoadXLogProfile();
    }
}
