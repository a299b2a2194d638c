/*
 * Runs lookups and maintenance against Elasticsearch through the shared ConnectionManager client.
 * It fills TextCache from the text-info index, reads _cat data, and deletes, closes or opens
 * indices. getCatInfo is the common path for _cat requests: getDiskUsage, getOldDay and
 * getOldDayList read its parsed rows, and autoDeleteIndex builds on getOldDay. Each method catches
 * and logs its own exceptions. Callers therefore get null, 0.0, an empty or partial list, or no
 * effect instead of an exception.
 */
package tuna.server.db.elastic;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.close.CloseIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.open.OpenIndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import scouter.server.Logger;
import scouter.server.core.cache.TextCache;
import tuna.server.ConfigureT2;

public class ElasticManager {
	private ConfigureT2 conf = ConfigureT2.getInstance();
	ObjectMapper om = null;
    private static volatile ElasticManager inst = null;
	
    public static ElasticManager getInstance() {
		
		if(inst == null) {
			synchronized(ElasticManager.class) {
				if(inst == null) {
					inst = new ElasticManager();	
				}
			}
		}
		return inst;
	}
    
	private ElasticManager() {
		om = new ObjectMapper();
	}
	
	/**
	 * Reads every document of text-info page by page, using a scroll kept alive for one minute
	 * between requests. Each non-empty text goes into TextCache under its div and hash.
	 */
	public void initTextCache() {
        try {	        
	        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(1L));	        
	        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
	        
	        SearchRequest searchRequest;         
	        SearchResponse searchResponse;  	        
	        searchRequest = new SearchRequest("text-info");        
	        searchRequest.scroll(scroll);
	        
	        SearchSourceBuilder builder = new SearchSourceBuilder();
	        builder.size(conf.es_query_fetch_size);
	        
	        String[] includeFields = new String[]{"text"};
	        String[] excludeFields = new String[]{"div", "hash"};
	        // div and hash are kept out of _source and read back as doc values. The field() calls
	        // below take them from there.
	        builder.fetchSource(includeFields, excludeFields);
	        
	        builder.docValueField("div");
	        builder.docValueField("hash");
	        
	        if (conf.print_es_query) {
				Logger.println(builder.toString());
			}
	        // LENIENT_EXPAND_OPEN lets the search return no hits, rather than fail, when text-info
	        // does not exist.
	        searchRequest.source(builder).indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);        
	        RestHighLevelClient client = ConnectionManager.getInstance().getClient();	        
	        searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
	        
			String scrollId = searchResponse.getScrollId();
			// Every scroll ID seen is collected, so that the single clearScroll at the end can
			// free all of them.
			clearScrollRequest.addScrollId(scrollId);

			SearchHit[] searchHits = searchResponse.getHits().getHits();
			
			boolean readContinue = true;
			// Each page holds up to es_query_fetch_size hits. The loop ends when a scroll page
			// comes back empty.
			while (searchHits != null && searchHits.length > 0 && readContinue) { 

				for (int i=0 ; i<searchHits.length ; i++) {
					Map<String, Object> sourceMap = searchHits[i].getSourceAsMap();
					String str = (String)sourceMap.get("text");				
					
					if (str == null || str.equals("")) {
						continue;
					}
					
					TextCache.put((String)searchHits[i].field("div").getValue(), ((Integer)searchHits[i].field("hash").getValue()), str);
				}

				SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId); 
				scrollRequest.scroll(scroll);
				searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);
				scrollId = searchResponse.getScrollId();
				clearScrollRequest.addScrollId(scrollId);
				searchHits = searchResponse.getHits().getHits();
			}
			client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);

        } catch (Exception ex) {
        	Logger.println(ex);
        }
	}
	
	/**
	 * Sends a GET to a _cat endpoint through the low-level client and parses the JSON array body
	 * with Jackson into a list of row maps. Any mode other than diskUsage or indexList leaves
	 * endPoint null. The method returns null when the request or the parse fails.
	 */
	private List<Object> getCatInfo(String mode) {
		List<Object> result = null;
		String endPoint = null;
		
		switch(mode) {
			case "diskUsage"   : endPoint = "/_cat/allocation?v&format=json"; break;
			case "indexList" : endPoint = "/_cat/indices?v&format=json"; break;
		}
		
		try {
			RestHighLevelClient highClient = ConnectionManager.getInstance().getClient();
			RestClient lowLevelClient = highClient.getLowLevelClient();
			Response response = null;
	        Request request = new Request("GET", endPoint);	            
	        response = lowLevelClient.performRequest(request); 
	        
	        if (response != null) {
	        	String respBody = EntityUtils.toString(response.getEntity());
	        	result = (List<Object>)om.readValue(respBody, List.class);        	                	
	        } 
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {
		}
		
		return result;
	}
	
	/**
	 * _cat/allocation returns one row per node. The loop keeps the disk.percent of the last row
	 * that has one: rows of "45" and "60" give 60.0, and if no row has the value the result is
	 * 0.0.
	 */
	public double getDiskUsage() {
		double diskUsage = 0.0;
		
		try {
	        List<Object> res = getCatInfo("diskUsage");
	        
	        if (res != null) {
	        	for (int i = 0 ; i < res.size() ; i++) {
	        		Map info = (Map)res.get(i);
	        		if (conf.log_elastic_disk_usage) {
	        			Logger.println(info);
	        		}
	        		
	        		String strPercent = (String)info.get("disk.percent");
	        		if (strPercent != null) {
	        			diskUsage = Double.parseDouble(strPercent);
	        		}
	        	}
	        }
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {
		}
		
		return diskUsage;	
	}

	/**
	 * Takes the last eight characters of each matching index name as a yyyymmdd date. Sorting
	 * those strings puts the earliest date first, so counter-metric-20190930 and
	 * counter-metric-20191001 give 20190930. Returns null when no index matches.
	 */
	public String getOldDay(String indexPrefix) {
		String day = null;
		
		List<String> dateList = new ArrayList<String>();
        		
		try {
	        List<Object> res = getCatInfo("indexList");
	        
	        if (res != null) {
	        	for (int i = 0 ; i < res.size() ; i++) {
	        		Map info = (Map)res.get(i);
	        					
	        		String indexName = (String)info.get("index");
	        		// indexOf matches the prefix anywhere in the name, not only at its start.
	        		if (indexName.indexOf(indexPrefix) >= 0) {
	        			String yyyymmdd = indexName.substring(indexName.length() - 8, indexName.length());
	        			dateList.add(yyyymmdd);	        			
	        		}
	        	}
	        }
	        
	        if (dateList.size() > 0) {
	        	Collections.sort(dateList);
	        	day = dateList.get(0);
	        }
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {
		}
		
		return day;
	}
	
	/**
	 * Does the same scan as getOldDay, but returns the dates unsorted, in the order _cat/indices
	 * listed them. The list is empty when nothing matches.
	 */
	public List<String> getOldDayList(String indexPrefix) {
		
		List<String> dateList = new ArrayList<String>();
		
		try {
	        List<Object> res = getCatInfo("indexList");
	        
	        if (res != null) {
	        	for (int i = 0 ; i < res.size() ; i++) {
	        		Map info = (Map)res.get(i);
	        					
	        		String indexName = (String)info.get("index");
	        		if (indexName.indexOf(indexPrefix) >= 0) {
	        			String yyyymmdd = indexName.substring(indexName.length() - 8, indexName.length());
	        			dateList.add(yyyymmdd);
	        		}
	        	}
	        }
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {
		}		
		
		return dateList;
	}
	
	/**
	 * The index deleted is the prefix plus the oldest date from getOldDay: counter-metric- with
	 * 20190930 gives counter-metric-20190930. The prefix must therefore be the whole name before
	 * the date.
	 */
	public void autoDeleteIndex(String indexPrefix) {		
		try {		
			String yyyymmdd = getOldDay(indexPrefix);
			RestHighLevelClient highClient = ConnectionManager.getInstance().getClient();
			
			DeleteIndexRequest request = new DeleteIndexRequest(indexPrefix + yyyymmdd);
			// Lenient options make a missing index name a no-op instead of an error.
			request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
	        highClient.indices().delete(request, RequestOptions.DEFAULT);
	        
	        scouter.server.Logger.println("S206", "* Auto deletion... " + yyyymmdd + "index:" + indexPrefix);
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {			
		}
	}
	
	public void deleteIndex(String index) {		
		try {
			RestHighLevelClient highClient = ConnectionManager.getInstance().getClient();
			
			DeleteIndexRequest request = new DeleteIndexRequest(index);
			request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
	        highClient.indices().delete(request, RequestOptions.DEFAULT);	        
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {			
		}
	}
	
	public void closeIndex(String index) {		
		try {
			RestHighLevelClient highClient = ConnectionManager.getInstance().getClient();			
			CloseIndexRequest request = new CloseIndexRequest(index);
			request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
	        highClient.indices().close(request, RequestOptions.DEFAULT);	        
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {			
		}
	}
	
	public void openIndex(String index) {		
		try {
			RestHighLevelClient highClient = ConnectionManager.getInstance().getClient();
			
			OpenIndexRequest request = new OpenIndexRequest(index);
			request.indicesOptions(IndicesOptions.LENIENT_EXPAND_OPEN);
	        highClient.indices().open(request, RequestOptions.DEFAULT);	        
	        
		} catch (Exception ex) {
			Logger.println(ex);
		} finally {			
		}
	}
	
	public static void main(String[] args) {		
		ElasticManager mgr = ElasticManager.getInstance();
		mgr.closeIndex("counter-metric-20190930");
		mgr.openIndex("counter-metric-20190930");
	}
}
