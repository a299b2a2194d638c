package tuna.server.db.elastic;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

import scouter.config.CommonConfigure;
import scouter.server.Logger;

/**
 * Lazily created holder for one shared RestHighLevelClient built from CommonConfigure's es_server
 * and es_port over plain http.
 */
public class ConnectionManager {
	private static ConnectionManager inst;
	/**
	 * Method-level synchronization means only one client is ever created, at the cost of taking
	 * the lock on every call.
	 */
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
		
	}
	
	public RestHighLevelClient getClient() {
		return esClient;
	}
	
	/**
	 * After close() the singleton still returns the same closed client, because inst is never
	 * reset.
	 */
	public void close() {
		try {
	    esClient.close();
		}catch(IOException e) {
		   Logger.println(e.getMessage());
		}
	}
	
	public static void main(String[] args) {
		RestHighLevelClient client = getInstance().getClient();
		int k = 0;
	}	
}
