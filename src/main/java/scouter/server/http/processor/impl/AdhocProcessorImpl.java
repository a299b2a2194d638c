/*
 * Dispatches an API request by its type code to one stored-data reader and wraps the reader's
 * result as a JSON array. Arguments flow through args, which merges the params with the object and
 * counter arrays and has the shared mapper bind them to the reader's argument class; a few codes
 * instead pull single values with longParam or straight from the param map. Readers that return
 * JSON text pass through json before answer. XLogRetrieveProcessorImpl reuses these
 * package-visible static helpers.
 */
package scouter.server.http.processor.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import scouter.lang.args.GeneralCounterSearchArgs;
import scouter.lang.args.GroupBySearchArgs;
import scouter.lang.args.HistogramCounterSearchArgs;
import scouter.lang.args.TopSqlSearchArgs;
import scouter.lang.args.TopTxSearchArgs;
import scouter.lang.args.XLogInfoSearchArgs;
import scouter.server.http.model.ApiRequestVo;
import scouter.server.http.processor.ApiProcessor;

import tuna.server.db.elastic.ElasticManager;
import tuna.server.db.elastic.RealtimeCounterESRD;
import tuna.server.db.elastic.TextESRD;
import tuna.server.db.elastic.VisitorESRD;
import tuna.server.db.elastic.XLogESRD;
import tuna.server.db.elastic.XLogProfileESRD;

/**
 * Answers each ad hoc code with one method of the readers of the stored data: the search
 * arguments are the request's params, its objects (objList) and counters (counterList), and the
 * method's result is the answer.
 */
public class AdhocProcessorImpl implements ApiProcessor {
	/**
	 * One mapper serves every request and is also used by args and longArrayParam; unknown
	 * properties are not an error, so one params map can bind to any of the argument classes.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Override
	public JSONArray process(ApiRequestVo apVo) throws IOException {
		try {
			// A null reqType makes the String switch throw NullPointerException, which the catch
			// below turns into an IOException.
			switch (apVo.getReqType()) {
			case "C06":
				return answer(new RealtimeCounterESRD().LoadCounterHistory(args(apVo, GeneralCounterSearchArgs.class)));
			case "C07":
				return answer(new RealtimeCounterESRD().LoadGroupByCounterHistory(args(apVo, GroupBySearchArgs.class)));
			case "C12":
				return answer(new RealtimeCounterESRD().LoadCounterHistogramAggregation(args(apVo, HistogramCounterSearchArgs.class)));
			case "C13":
				return answer(new RealtimeCounterESRD().LoadCounterStat(args(apVo, GeneralCounterSearchArgs.class)));
			case "C21":
				return answer(new XLogESRD().LoadXLogHistogram(args(apVo, XLogInfoSearchArgs.class)));
			case "C22":
				return answer(new XLogESRD().LoadXLogHistogram2(args(apVo, XLogInfoSearchArgs.class)));
			case "C23":
				return answer(new XLogESRD().LoadXLogHistogramAdditionalData(args(apVo, XLogInfoSearchArgs.class)));
			case "C24":
				return answer(new XLogESRD().LoadXLogInfo2(args(apVo, XLogInfoSearchArgs.class)));
			case "C25":
				// C25, C26 and C28 readers return JSON text, so json parses it before answer; null
				// text gives an empty answer.
				return answer(json(new XLogESRD().LoadTopNTransaction(args(apVo, TopTxSearchArgs.class))));
			case "C26":
				return answer(json(new XLogESRD().LoadTxResourceHisto(args(apVo, XLogInfoSearchArgs.class))));
			case "C27":
				// A missing gxid or startTime throws NullPointerException, and a non-numeric one
				// NumberFormatException; both leave as IOException.
				return answer(new XLogESRD().LoadTransactionDetail(longParam(apVo, "gxid"), longParam(apVo, "startTime")));
			case "C28":
				return answer(json(new XLogProfileESRD().LoadTopNSQL(args(apVo, TopSqlSearchArgs.class))));
			case "C29":
				return answer(new XLogProfileESRD().loadStatisticTopNSQL(args(apVo, TopSqlSearchArgs.class)));
			case "C30":
				return answer(new XLogProfileESRD().loadSQLTotalCount(args(apVo, TopSqlSearchArgs.class)));
			case "C31":
				return answer(new XLogProfileESRD().loadSqlResourceHisto(args(apVo, TopSqlSearchArgs.class)));
			case "C32":
				// objList needs the request's objHash array; a null one throws here, as does a
				// missing targetMonth or timeZone param.
				return answer(new VisitorESRD().retrieveVisitorMonthly(apVo.getParam().get("targetMonth").toString(), objList(apVo),
						apVo.getParam().get("timeZone").toString()));
			case "C33":
				return answer(new VisitorESRD().retrievePureVisitorMonthly(apVo.getParam().get("targetMonth").toString(), objList(apVo),
						apVo.getParam().get("timeZone").toString()));
			case "C34":
				return answer(TextESRD.getInstance().getString(apVo.getParam().get("div").toString(), longParam(apVo, "hash")));
			case "C98":
				// C98 and C99 read no objects or counters, only the index store itself.
				return answer(ElasticManager.getInstance().getDiskUsage());
			case "C99":
				return answer(ElasticManager.getInstance().getOldDayList(apVo.getParam().get("indexPrefix").toString()));
			}
		} catch (IOException e) {
			// An IOException is rethrown as it is; any other failure, including the runtime ones
			// from absent params, is wrapped so callers handle one checked type.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		// A code with no case gives an empty answer, not an error.
		return new JSONArray();
	}

	/**
	 * The reader's arguments: the params by field name, objList from the request's objects and
	 * counterList from its counters; names the arguments lack are left out.
	 */
	static <T> T args(ApiRequestVo apVo, Class<T> type) {
		// The params are copied into a new map, so the puts below never change the request's own
		// map.
		Map<String, Object> map = new HashMap<String, Object>();
		if (apVo.getParam() != null) {
			map.putAll(apVo.getParam());
		}
		// Put after the params, so these win over a param of the same name: params {"objList":[5]}
		// with objHash [7] bind objList [7].
		map.put("objList", apVo.getObjHash());
		map.put("counterList", apVo.getCounter());
		return mapper.convertValue(map, type);
	}

	/**
	 * A reader's result given as JSON text, parsed.
	 */
	static Object json(String text) throws ParseException {
		return text == null ? null : new JSONParser().parse(text);
	}

	static long longParam(ApiRequestVo apVo, String key) {
		// The value's text is parsed, so a JSON number or a numeric string both work; 5.0 gives
		// "5.0" and throws NumberFormatException.
		return Long.parseLong(apVo.getParam().get(key).toString());
	}

	static long[] longArrayParam(ApiRequestVo apVo, String key) {
		return mapper.convertValue(apVo.getParam().get(key), long[].class);
	}

	static List<Integer> objList(ApiRequestVo apVo) {
		// Boxes each int hash into a list; a null objHash throws NullPointerException.
		return Arrays.stream(apVo.getObjHash()).boxed().collect(Collectors.toList());
	}

	/**
	 * The reader's result as the answer: a list is the answer's rows and any other result the one
	 * row; null gives an empty answer.
	 */
	@SuppressWarnings("unchecked")
	static JSONArray answer(Object result) {
		JSONArray arr = new JSONArray();
		// A Map is not a Collection, so a map result is one row, while a list of three maps
		// becomes three rows.
		if (result instanceof Collection) {
			arr.addAll((Collection<Object>) result);
		} else if (result != null) {
			arr.add(result);
		}
		return arr;
	}
}
