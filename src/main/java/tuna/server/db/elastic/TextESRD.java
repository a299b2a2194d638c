package tuna.server.db.elastic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import scouter.config.CommonConfigure;
import scouter.server.Logger;
import scouter.server.core.cache.TextCache;
import tuna.server.text.cache.LocalTextCache;

/**
 * Looks texts up by division and hash: first in TextCache, then in the "text-info" index that
 * TextESWR fills (fields div, hash, text). Texts found in the index are kept in TextCache.
 */
public class TextESRD {
	private static TextESRD inst;

	public static synchronized TextESRD getInstance() {
		if (inst == null) {
			inst = new TextESRD();
		}
		return inst;
	}

	private CommonConfigure conf = CommonConfigure.getInstance();

	/** The text, or null when none is stored. */
	public String getString(String div, long hash) {
		String text = TextCache.get(div, (int) hash);
		if (text != null) {
			return text;
		}
		TextSearchInfo info = new TextSearchInfo();
		info.add(div, hash);
		return getString(info).get(div, hash);
	}

	/** Texts are kept in one index whatever their time, so the range does not narrow the search. */
	public String getString(long from, long to, String div, long hash) {
		return getString(div, hash);
	}

	/** All the texts of info that are found, in one search. */
	public LocalTextCache getString(TextSearchInfo info) {
		LocalTextCache result = new LocalTextCache();
		Map<String, List<Long>> hashesByDiv = new HashMap<String, List<Long>>();
		int count = 0;
		for (TextSearchArgs args : info.getArgsList()) {
			String text = TextCache.get(args.div, (int) args.hash);
			if (text != null) {
				result.put(args.div, args.hash, text);
				continue;
			}
			List<Long> hashes = hashesByDiv.get(args.div);
			if (hashes == null) {
				hashes = new ArrayList<Long>();
				hashesByDiv.put(args.div, hashes);
			}
			hashes.add(args.hash);
			count++;
		}
		if (count == 0) {
			return result;
		}
		try {
			BoolQueryBuilder query = QueryBuilders.boolQuery();
			for (String div : hashesByDiv.keySet()) {
				query.should(QueryBuilders.boolQuery()
						.filter(QueryBuilders.termQuery("div", div))
						.filter(QueryBuilders.termsQuery("hash", hashesByDiv.get(div))));
			}
			SearchSourceBuilder builder = new SearchSourceBuilder().query(query)
					.fetchSource(new String[] { "div", "hash", "text" }, null)
					.size(Math.min(count, conf.es_query_fetch_size));
			if (conf.print_es_query) {
				Logger.println(builder.toString());
			}
			SearchRequest request = new SearchRequest("text-info").source(builder);
			request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
			SearchResponse response = ConnectionManager.getInstance().getClient().search(request, RequestOptions.DEFAULT);
			for (SearchHit hit : response.getHits().getHits()) {
				Map<String, Object> source = hit.getSourceAsMap();
				String div = (String) source.get("div");
				int hash = ((Number) source.get("hash")).intValue();
				String text = (String) source.get("text");
				if (text == null) {
					continue;
				}
				result.put(div, hash, text);
				TextCache.put(div, hash, text);
			}
		} catch (Exception ex) {
			Logger.println(ex);
		}
		return result;
	}
}
