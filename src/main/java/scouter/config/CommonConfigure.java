/*
 * Keeps the Elasticsearch and reader settings as public fields that a single instance copies from
 * the server's Configure, once when built and then every 3 seconds on its own daemon thread.
 */
package scouter.config;

import scouter.server.Configure;
import scouter.util.ThreadUtil;

/**
 * Settings shared by the Elasticsearch client and readers, read from the server's config file
 * and reloaded every few seconds.
 */
public class CommonConfigure extends Thread {

	private static CommonConfigure instance = null;
	private static Configure inner = null;

	/**
	 * inner is set before the constructor runs, since the constructor's reload reads from it; the
	 * thread starts only after construction, so the fields hold loaded values before any caller
	 * sees the instance.
	 */
	public static final synchronized CommonConfigure getInstance() {
		if (instance == null) {
			inner = Configure.getInstance();
			instance = new CommonConfigure();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public String es_server = "127.0.0.1";
	public int es_port = 9200;
	public int es_query_fetch_size = 10000;
	public int es_composite_bucket_size = 1000;
	public boolean print_es_query = false;
	public boolean print_es_query_result = false;
	public int counter_history_result_max_count = 10000;
	public int xlog_list_result_max_count = 10000;
	public int xlog_hist_elapsed_interval = 1000;

	private CommonConfigure() {
		reload();
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(3000);
			reload();
		}
	}

	private synchronized void reload() {
		// Each key falls back to its default, so a key removed from the file reverts its field on
		// the next pass.
		es_server = inner.getValue("es_server", "127.0.0.1");
		es_port = inner.getInt("es_port", 9200);
		es_query_fetch_size = inner.getInt("es_query_fetch_size", 10000);
		es_composite_bucket_size = inner.getInt("es_composite_bucket_size", 1000);
		print_es_query = inner.getBoolean("print_es_query", false);
		print_es_query_result = inner.getBoolean("print_es_query_result", false);
		counter_history_result_max_count = inner.getInt("counter_history_result_max_count", 10000);
		xlog_list_result_max_count = inner.getInt("xlog_list_result_max_count", 10000);
		xlog_hist_elapsed_interval = inner.getInt("xlog_hist_elapsed_interval", 1000);
	}
}
