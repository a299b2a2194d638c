/*
 * Holds the single Elasticsearch REST client that the writers and ElasticManager share. The client
 * is built lazily on the first synchronized getInstance call, from the es_server and es_port
 * settings, over plain http. Construction also installs the t2 index template, so the mapping is
 * in place before any writer creates a daily index. If the template cannot be stored, the error is
 * only logged and the client is still handed out.
 */
package tuna.server.db.elastic;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.PutIndexTemplateRequest;
import org.elasticsearch.common.xcontent.XContentType;

import scouter.config.CommonConfigure;
import scouter.server.Logger;

public class ConnectionManager {
	private static ConnectionManager inst;
	public static synchronized ConnectionManager getInstance() {
		if (inst == null) {
			inst = new ConnectionManager();
		}
		return inst;
	}
	
	private RestHighLevelClient esClient;
	
	private ConnectionManager() {
		esClient = new RestHighLevelClient(
				RestClient.builder(	new HttpHost(CommonConfigure.getInstance().es_server
						            ,CommonConfigure.getInstance().es_port
					                ,"http")));
		putIndexTemplate();
	}

	/**
	 * The mapping the readers rest on, for every index the writers create: strings are keywords
	 * (term filters, doc values, terms aggregations), the epoch-ms times ctime, endTime and
	 * startTime are dates (time zones in histograms, epoch_millis doc values), and numeric
	 * "value"s (counters) are doubles whatever the first document held.
	 */
	private void putIndexTemplate() {
		// Dynamic templates are tried in order and the first match wins. A long field named ctime
		// becomes an epoch_millis date, and a field named value becomes a double whether it
		// arrived as 5 or 5.0. Any other string becomes a keyword, left unindexed when it is
		// longer than 8191 characters.
		String mapping = "{\"dynamic_templates\":["
				+ "{\"times\":{\"match_pattern\":\"regex\",\"match\":\"^(ctime|endTime|startTime)$\",\"match_mapping_type\":\"long\","
				+ "\"mapping\":{\"type\":\"date\",\"format\":\"epoch_millis\"}}},"
				+ "{\"long_values\":{\"match\":\"value\",\"match_mapping_type\":\"long\",\"mapping\":{\"type\":\"double\"}}},"
				+ "{\"double_values\":{\"match\":\"value\",\"match_mapping_type\":\"double\",\"mapping\":{\"type\":\"double\"}}},"
				+ "{\"strings\":{\"match_mapping_type\":\"string\",\"mapping\":{\"type\":\"keyword\",\"ignore_above\":8191}}}]}";
		try {
			// A template applies only to indices created after it is stored. Putting it again
			// under the name t2 replaces the stored one on each start.
			PutIndexTemplateRequest request = new PutIndexTemplateRequest("t2").patterns(Arrays.asList("xlog-*", "text-info",
					"counter-*", "alert-*", "status-*", "object-*", "system-object", "visitor-*", "heatmap-*", "httpd-*", "enduser-*"));
			esClient.indices().putTemplate(request.mapping(mapping, XContentType.JSON), RequestOptions.DEFAULT);
		} catch (Exception e) {
			Logger.println(e.getMessage());
		}
	}
	
	public RestHighLevelClient getClient() {
		return esClient;
	}
	
	public void close() {
		try {
	    esClient.close();
		}catch(IOException e) {
		   Logger.println(e.getMessage());
		}
	}
	
	/**
	 * Calling getInstance alone is enough to open the client and put the template.
	 */
	public static void main(String[] args) {
		RestHighLevelClient client = getInstance().getClient();
	}	
}
