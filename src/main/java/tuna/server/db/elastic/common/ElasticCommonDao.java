/*
 * Runs searches, counts and writes against Elasticsearch through the client held by the
 * ConnectionManager singleton, which is fetched again on every call, so the class keeps no state
 * of its own. Each method names its target index per call. Read methods and the bulk update turn a
 * field-to-value map into a bool query of filter clauses, one per key, all of which must match.
 * Every write method ends with refresh on the same index, so the next search already sees the
 * change.
 */
package tuna.server.db.elastic.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import tuna.server.db.elastic.ConnectionManager;

public class ElasticCommonDao {

	public ElasticCommonDao(){}
	
	/**
	 * Returns the source map of the first hit, or null when nothing matches. No sort is set, so
	 * which matching document comes first is up to the search engine.
	 */
	public Map<String, Object> retrieveOne(String index, Map<String, Object> param, String[] includeField) throws IOException{
		SearchRequest searchRequest = new SearchRequest(new String[]{index});
    	SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    	
    	// A null or empty map sets no query, so the search matches every document in the index.
    	if(param != null && param.size() > 0) {
    		Set<String> keySet = param.keySet();
    		
    		/*조건 생성*/
    		BoolQueryBuilder boolQuery = new BoolQueryBuilder();
    		for(String key: keySet) {
    			// ArrayList and String[] values are spread into a terms query that matches any
    			// element; any other value, including other collection types, is passed as one
    			// value. For example {"status": ["A","B"], "type": "x"} matches documents with
    			// status A or B and type x.
    			if(param.get(key) instanceof ArrayList)
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (ArrayList) param.get(key)));
    			else if(param.get(key) instanceof String[])
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (String[]) param.get(key)));
    			else
   				 	 boolQuery.filter(QueryBuilders.termsQuery(key, param.get(key)));
    		}
    		searchSourceBuilder.query(boolQuery);
    	}
    		
    	// Only the listed fields come back in the source; null returns the whole document.
    	if(includeField != null)
        	searchSourceBuilder.fetchSource(includeField, null);	
    	
    	
    	searchRequest.source(searchSourceBuilder);
    	SearchResponse response = ConnectionManager.getInstance().getClient().search(searchRequest, RequestOptions.DEFAULT);
    	// No hits yields null rather than an empty map.
    	if(response.getHits().getHits().length == 0)
    		return null;
    	return response.getHits().getHits()[0].getSourceAsMap();
	}
	
	/**
	 * Uses the same filter rules as retrieveOne and returns how many documents match them.
	 */
	public int retrieveCount(String index, Map<String, Object> param) throws IOException{
		CountRequest countRequest = new CountRequest(new String[]{index});
    	SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    	
    	if(param != null && param.size() > 0) {
    		Set<String> keySet = param.keySet();
    		
    		/*조건 생성*/
    		BoolQueryBuilder boolQuery = new BoolQueryBuilder();
    		for(String key: keySet) {
    			if(param.get(key) instanceof ArrayList)
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (ArrayList) param.get(key)));
    			else if(param.get(key) instanceof String[])
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (String[]) param.get(key)));
    			else
   				 	 boolQuery.filter(QueryBuilders.termsQuery(key, param.get(key)));
    		}
    		searchSourceBuilder.query(boolQuery);
    	}
    	
    	
    	countRequest.source(searchSourceBuilder);
    	
    	CountResponse response = ConnectionManager.getInstance().getClient().count(countRequest, RequestOptions.DEFAULT);
    	
    	// The long count from the response is narrowed to int.
    	return (int) response.getCount();
		
	}
	
	/**
	 * Returns the source maps of at most 10000 hits, with no paging.
	 */
	public List<Map<String, Object>> retrieveList(String index, Map<String, Object> param, List<String> order, String[] includeField) throws IOException{
    	SearchRequest searchRequest = new SearchRequest(new String[]{index});
    	SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    	
    	if(param != null && param.size() > 0){
    		Set<String> keySet = param.keySet();
    		
    		/*조건 생성*/
    		BoolQueryBuilder boolQuery = new BoolQueryBuilder();
    		for(String key: keySet) {
    			// Besides ArrayList and String[], this method also spreads Integer[] and HashSet
    			// values into their elements.
    			if(param.get(key) instanceof ArrayList)
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (ArrayList) param.get(key)));
    			else if(param.get(key) instanceof String[])
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (String[]) param.get(key)));
    			else if(param.get(key) instanceof Integer[])
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (Integer[]) param.get(key)));
    			else if(param.get(key) instanceof HashSet)
   				 	 boolQuery.filter(QueryBuilders.termsQuery(key, (HashSet) param.get(key)));
    			else
    				 boolQuery.filter(QueryBuilders.termsQuery(key, param.get(key)));
    		}
    		searchSourceBuilder.query(boolQuery);
    	}
    	
		// Each string is a field name sorted in the default order, and earlier entries take
		// priority over later ones.
		if(order != null && order.size() > 0) {
			for(String orderString: order){
				searchSourceBuilder.sort(orderString);
			}
		}
    	
    	if(includeField != null && includeField.length > 0)
        	searchSourceBuilder.fetchSource(includeField, null);
    	
    	/*조회 크기 설정*/
    	searchSourceBuilder.size(10000);
    	
    	// The lenient option keeps a missing or closed index from raising an error, and wildcard
    	// names expand only to open indices.
    	searchRequest.source(searchSourceBuilder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
    	SearchResponse response = ConnectionManager.getInstance().getClient().search(searchRequest, RequestOptions.DEFAULT);
    	
    	// Results keep the order of the hits in the response.
    	List<SearchHit> searchHits = Arrays.asList(response.getHits().getHits());
    	List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
    	for(SearchHit hit: searchHits)
    		resultList.add(hit.getSourceAsMap());
	   	return resultList;
	}
	
	/**
	 * Removes one document by id and then refreshes, so the next search no longer finds it.
	 */
	public void deleteById(String index, String id) throws IOException {
		DeleteRequest deleteRequest = new DeleteRequest(index, id);
		ConnectionManager.getInstance().getClient().delete(deleteRequest, RequestOptions.DEFAULT);
		
		//refresh 처리를 해야만 즉시 실제 삭제 반영
		refresh(index);
	}
	
	/**
	 * Unlike the read methods, each value here becomes a single term query, so a collection is not
	 * spread into its elements.
	 */
	public void delete(String index, Map<String, Object> param) throws IOException {
		DeleteByQueryRequest deleteByQueryRequest = new DeleteByQueryRequest(index);
		
		if(param != null && param.size() > 0){
    		Set<String> keySet = param.keySet();
    		BoolQueryBuilder boolQuery = new BoolQueryBuilder();
    		for(String key: keySet)
    			boolQuery.filter(new TermQueryBuilder(key, param.get(key)));
    		deleteByQueryRequest.setQuery(boolQuery);
    	}
		
		ConnectionManager.getInstance().getClient().deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
		
		//refresh 처리를 해야만 즉시 실제 삭제 반영
		refresh(index);
	}
	
	/**
	 * The map is merged into the stored document as a partial update, and fields not named in it
	 * keep their values. An exception from the update call skips the refresh.
	 */
	public void updateById(String index, String id, Map<String, Object> param) throws IOException {
		UpdateRequest updateRequest = new UpdateRequest(index, id);
		updateRequest.doc(param);
		ConnectionManager.getInstance().getClient().update(updateRequest, RequestOptions.DEFAULT);
		
		//refresh 처리를 해야만 즉시 실제 update 반영
		refresh(index);
	}

	/**
	 * First collects the ids of up to 10000 documents that match the condition, then sends one
	 * update per id with the same field map. If one update throws, the earlier ones stay applied
	 * and no refresh runs.
	 */
	public void update(String index, Map<String, Object> condition, Map<String, Object> param) throws IOException {
		SearchRequest searchRequest = new SearchRequest(new String[]{index});
    	SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    	
    	if(condition != null && condition.size() > 0){
    		Set<String> keySet = condition.keySet();
    		
    		/*조건 생성*/
    		BoolQueryBuilder boolQuery = new BoolQueryBuilder();
    		for(String key: keySet) {
    			if(condition.get(key) instanceof ArrayList)
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (ArrayList) condition.get(key)));
    			else if(condition.get(key) instanceof String[])
    				 boolQuery.filter(QueryBuilders.termsQuery(key, (String[]) condition.get(key)));
    			else
    				 boolQuery.filter(QueryBuilders.termsQuery(key, condition.get(key)));
    		}
    		searchSourceBuilder.query(boolQuery);
    	}
    	
    	/*조회 크기 설정*/
    	searchSourceBuilder.size(10000);
    	
    	//조회 수행
    	searchRequest.source(searchSourceBuilder);
    	SearchResponse response = ConnectionManager.getInstance().getClient().search(searchRequest, RequestOptions.DEFAULT);
		
    	List<SearchHit> searchHits = Arrays.asList(response.getHits().getHits());
    	List<String> resultList = new ArrayList<String>();
    	for(SearchHit hit: searchHits)
    		resultList.add(hit.getId());
		
    	//조회 결과 update 수행
		for(String id: resultList) {
			UpdateRequest updateRequest = new UpdateRequest(index, id);
			updateRequest.doc(param);
			ConnectionManager.getInstance().getClient().update(updateRequest, RequestOptions.DEFAULT);
		}	
		
		//refresh 처리를 해야만 즉시 실제 update 반영
		refresh(index);
	}
	
	/**
	 * Indexing with an explicit id stores the map as the whole document, replacing any document
	 * that already has that id.
	 */
	public void createOne(String index, String id, Map<String, Object> param) throws IOException {
		IndexRequest indexRequest = new IndexRequest(index).id(id).source(param);
		ConnectionManager.getInstance().getClient().index(indexRequest, RequestOptions.DEFAULT);
				
		//refresh 처리를 해야만 즉시 실제 추가 반영
		refresh(index);
	}
	
	/**
	 * Runs an index refresh, which makes recent writes visible to search; an
	 * ElasticsearchException is printed and swallowed so the write that preceded it still counts
	 * as done.
	 */
	private void refresh(String index) throws IOException{
		// Only ElasticsearchException is caught; an IOException from the refresh call still
		// reaches the caller.
		try{
			RefreshRequest request = new RefreshRequest(index);
			ConnectionManager.getInstance().getClient().indices().refresh(request, RequestOptions.DEFAULT);
		}catch(ElasticsearchException exception){
		    System.out.println(exception.status().toString());
		}
	}
}
