package tuna.server.db.elastic;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Test aid: finds the documents the asynchronous writers stored, through the project's client.
 */
public class EsDocs {

	/** Refreshes and searches until at least min documents match, for at most 30 s. */
	public static SearchHit[] await(String index, QueryBuilder query, int min) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				SearchHit[] hits = find(index, query);
				if (hits.length >= min || System.currentTimeMillis() > end) {
					return hits;
				}
			} catch (ElasticsearchException e) {
				// a new index whose shards are not ready yet
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			Thread.sleep(200);
		}
	}

	public static SearchHit[] find(String index, QueryBuilder query) throws Exception {
		RestHighLevelClient client = ConnectionManager.getInstance().getClient();
		client.indices().refresh(new RefreshRequest(index).indicesOptions(IndicesOptions.lenientExpandOpen()),
				RequestOptions.DEFAULT);
		SearchRequest request = new SearchRequest(index).indicesOptions(IndicesOptions.lenientExpandOpen())
				.source(new SearchSourceBuilder().query(query).size(10000));
		return client.search(request, RequestOptions.DEFAULT).getHits().getHits();
	}
}
