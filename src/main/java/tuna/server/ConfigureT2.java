/*
 * Mirrors a fixed set of server settings from the shared Configure object into public typed fields
 * and keeps them current. getInstance creates one daemon thread, and its constructor does the
 * first read. The run loop then re-reads every key about every three seconds, so other code can
 * read the fields directly and pick up changes after the next pass. Each key is read with a
 * default equal to the field's initializer, so a missing key yields the initializer value.
 * getKeyValueInfo reports each setting's current value next to its default.
 */
package tuna.server;

import java.util.HashSet;

import scouter.lang.conf.ConfigValueUtil;
import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.server.Configure;
import scouter.util.StringEnumer;
import scouter.util.StringKeyLinkedMap;
import scouter.util.ThreadUtil;

public class ConfigureT2 extends Thread {

	/**
	 * The single instance, created lazily by getInstance. inner is the shared Configure that every
	 * read here goes through.
	 */
	private static ConfigureT2 instance = null;
	private static Configure inner = null;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. inner must be assigned
	 * before the constructor runs, because the constructor reads every field from it. The thread
	 * is a daemon, so it does not keep the JVM alive, and start begins the periodic reload at
	 * once.
	 */
	public static final synchronized ConfigureT2 getInstance() {
		if (instance == null) {
			inner = Configure.getInstance();
			instance = new ConfigureT2();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Each initializer equals the default passed for the same key in both the constructor and
	 * reload. The defaults-only instance built by getKeyValueInfo relies on these initializers, so
	 * a default changed in one place must be changed in all three.
	 */
	public boolean ent_mode_enabled_r = false;
	public boolean ent_run_with_daemon_r = true;
	public boolean ent_auth_enabled = false;
	
	public String _aws_check_url = "http://169.254.169.254/latest/meta-data/instance-id";
	public int _aws_check_conn_timeout = 3000;
	public int _aws_check_read_timeout = 5000;
	public boolean _aws_check_trace = false;
	public boolean _license_trace = false;

	public boolean _use_check_error_web = false;

	public int alert_sum_interval = 5;
	public int core_queue_size = 10000;
	public int object_queue_size = 1000;
	public int httpd_queue_size = 10000;
	public int enduser_queue_size = 10000;
	public int visitor_queue_size = 10000;
	public int heatmap_metering_queue_size = 10000;
	public int es_perf_wr_queue_size = 10000;
	public int es_max_queue_size = 10000;
	public int es_text_queue_size = 10000;
	public int es_wr_interval_ms = 1000;
	public int es_xlog_bulk_size = 1000;
	public int es_xlog_profile_bulk_size = 1000;
	public int es_query_fetch_size = 10000;
	public int es_composite_bucket_size = 1000;
	public boolean es_text_dup_check = true;
	public boolean enable_bulk_insert_xlog_async = true;
	public boolean enable_bulk_insert_xlog_profile_async = true;
	public boolean enable_bulk_insert_text_async = true;
	public boolean enable_bulk_insert_counter_async = true;
	public boolean print_es_query = false;
	public boolean print_es_query_result = false;
	public boolean print_heatmap = false;
	public boolean debug_heatmap = false;
	public boolean debug_visitor = false;
	public boolean log_elastic_disk_usage = false;
	public boolean log_enduser_profile = false;
	public int heatmap_retain_secs = 600;
	public int heatmap_working_thread_count = 1;
	public boolean write_heatmap_db = true;
	public int visitor_db_write_interval_min = 5;
	public String geoip2_data_city_file = "./conf/GeoLite2-City.mmdb";
	public String geoip_custome_city_file = "./conf/custom_city.txt";
	public int geoip_custome_max_count = 100000;
	public String user_agent_custom_file = "./conf/user_agent.txt";
	public int xlog_profile_save_lower_bound_ms = 0;
	public int xlog_profile_read_lower_bound_ms = 0;
	public int api_http_port = 6190;

	/**
	 * Runs after the field initializers, so a key absent from Configure leaves the value the
	 * initializer already set.
	 */
	private ConfigureT2() {
		ent_mode_enabled_r = inner.getBoolean("ent_mode_enabled_r", false);
		ent_run_with_daemon_r = inner.getBoolean("ent_run_with_daemon_r", true);
		ent_auth_enabled = inner.getBoolean("ent_auth_enabled", false);
		
		_aws_check_url = inner.getValue("_aws_check_url", "http://169.254.169.254/latest/meta-data/instance-id");
		_aws_check_conn_timeout = inner.getInt("_aws_check_conn_timeout", 3000);
		_aws_check_read_timeout = inner.getInt("_aws_check_read_timeout", 5000);
		_aws_check_trace = inner.getBoolean("_aws_check_trace", false);
		_license_trace = inner.getBoolean("_license_trace", false);

		// The key read is use_check_error_web, without the field's leading underscore, so a
		// configuration entry must use that spelling to change this field.
		_use_check_error_web = inner.getBoolean("use_check_error_web", false);

		alert_sum_interval = inner.getInt("alert_sum_interval", 5);
		core_queue_size = inner.getInt("core_queue_size", 10000);
		object_queue_size = inner.getInt("object_queue_size", 1000);
		httpd_queue_size = inner.getInt("httpd_queue_size", 10000);
		enduser_queue_size = inner.getInt("enduser_queue_size", 10000);
		visitor_queue_size = inner.getInt("visitor_queue_size", 10000);
		heatmap_metering_queue_size = inner.getInt("heatmap_metering_queue_size", 10000);
		es_perf_wr_queue_size = inner.getInt("es_perf_wr_queue_size", 10000);
		es_max_queue_size = inner.getInt("es_max_queue_size", 10000);
		es_text_queue_size = inner.getInt("es_text_queue_size", 10000);
		es_wr_interval_ms = inner.getInt("es_wr_interval_ms", 1000);
		es_xlog_bulk_size = inner.getInt("es_xlog_bulk_size", 1000);
		es_xlog_profile_bulk_size = inner.getInt("es_xlog_profile_bulk_size", 1000);
		es_query_fetch_size = inner.getInt("es_query_fetch_size", 10000);
		es_composite_bucket_size = inner.getInt("es_composite_bucket_size", 1000);
		es_text_dup_check = inner.getBoolean("es_text_dup_check", true);
		enable_bulk_insert_xlog_async = inner.getBoolean("enable_bulk_insert_xlog_async", true);
		enable_bulk_insert_xlog_profile_async = inner.getBoolean("enable_bulk_insert_xlog_profile_async", true);
		enable_bulk_insert_text_async = inner.getBoolean("enable_bulk_insert_text_async", true);
		enable_bulk_insert_counter_async = inner.getBoolean("enable_bulk_insert_counter_async", true);
		print_es_query = inner.getBoolean("print_es_query", false);
		print_es_query_result = inner.getBoolean("print_es_query_result", false);
		print_heatmap = inner.getBoolean("print_heatmap", false);
		debug_heatmap = inner.getBoolean("debug_heatmap", false);
		debug_visitor = inner.getBoolean("debug_visitor", false);
		log_elastic_disk_usage = inner.getBoolean("log_elastic_disk_usage", false);
		log_enduser_profile = inner.getBoolean("log_enduser_profile", false);
		heatmap_retain_secs = inner.getInt("heatmap_retain_secs", 600);
		heatmap_working_thread_count = inner.getInt("heatmap_working_thread_count", 1);
		write_heatmap_db = inner.getBoolean("write_heatmap_db", true);
		visitor_db_write_interval_min = inner.getInt("visitor_db_write_interval_min", 5);
		geoip2_data_city_file = inner.getValue("geoip2_data_city_file", "./conf/GeoLite2-City.mmdb");
		geoip_custome_city_file = inner.getValue("geoip_custome_city_file", "./conf/custom_city.txt");
		geoip_custome_max_count = inner.getInt("geoip_custome_max_count", 100000);
		user_agent_custom_file = inner.getValue("user_agent_custom_file", "./conf/user_agent.txt");
		xlog_profile_save_lower_bound_ms = inner.getInt("xlog_profile_save_lower_bound_ms", 0);
		xlog_profile_read_lower_bound_ms = inner.getInt("xlog_profile_read_lower_bound_ms", 0);
		api_http_port = inner.getInt("api_http_port", 6190);
	}

	private boolean running = true;

	/**
	 * Each pass reloads every field, then pauses 3000 ms. A changed key therefore reaches the
	 * fields within about three seconds plus the time of one pass.
	 */
	public void run() {
		while (running) {
			reload();
			ThreadUtil.sleep(3000);
		}
	}

	/**
	 * Skips both the startup read and the thread start, so every field keeps its initializer.
	 * getKeyValueInfo uses this to build a separate object that holds only the defaults. The
	 * boolean parameter only gives it a signature distinct from the no-argument constructor.
	 */
	private ConfigureT2(boolean reload) {
	}

	/**
	 * Must match the constructor key for key and default for default. A key added only to the
	 * constructor is read once at startup and never refreshed. The method is synchronized, so two
	 * reloads never interleave.
	 */
	private synchronized void reload() {
		ent_mode_enabled_r = inner.getBoolean("ent_mode_enabled_r", false);
		ent_run_with_daemon_r = inner.getBoolean("ent_run_with_daemon_r", true);
		ent_auth_enabled = inner.getBoolean("ent_auth_enabled", false);

		_aws_check_url = inner.getValue("_aws_check_url", "http://169.254.169.254/latest/meta-data/instance-id");
		_aws_check_conn_timeout = inner.getInt("_aws_check_conn_timeout", 3000);
		_aws_check_read_timeout = inner.getInt("_aws_check_read_timeout", 5000);
		_aws_check_trace = inner.getBoolean("_aws_check_trace", false);
		_license_trace = inner.getBoolean("_license_trace", false);

		_use_check_error_web = inner.getBoolean("use_check_error_web", false);

		alert_sum_interval = inner.getInt("alert_sum_interval", 5);
		core_queue_size = inner.getInt("core_queue_size", 10000);
		object_queue_size = inner.getInt("object_queue_size", 1000);
		httpd_queue_size = inner.getInt("httpd_queue_size", 10000);
		enduser_queue_size = inner.getInt("enduser_queue_size", 10000);
		visitor_queue_size = inner.getInt("visitor_queue_size", 10000);
		heatmap_metering_queue_size = inner.getInt("heatmap_metering_queue_size", 10000);
		es_perf_wr_queue_size = inner.getInt("es_perf_wr_queue_size", 10000);
		es_max_queue_size = inner.getInt("es_max_queue_size", 10000);
		es_text_queue_size = inner.getInt("es_text_queue_size", 10000);
		es_wr_interval_ms = inner.getInt("es_wr_interval_ms", 1000);
		es_xlog_bulk_size = inner.getInt("es_xlog_bulk_size", 1000);
		es_xlog_profile_bulk_size = inner.getInt("es_xlog_profile_bulk_size", 1000);
		es_query_fetch_size = inner.getInt("es_query_fetch_size", 10000);
		es_composite_bucket_size = inner.getInt("es_composite_bucket_size", 1000);
		es_text_dup_check = inner.getBoolean("es_text_dup_check", true);
		enable_bulk_insert_xlog_async = inner.getBoolean("enable_bulk_insert_xlog_async", true);
		enable_bulk_insert_xlog_profile_async = inner.getBoolean("enable_bulk_insert_xlog_profile_async", true);
		enable_bulk_insert_text_async = inner.getBoolean("enable_bulk_insert_text_async", true);
		enable_bulk_insert_counter_async = inner.getBoolean("enable_bulk_insert_counter_async", true);
		print_es_query = inner.getBoolean("print_es_query", false);
		print_es_query_result = inner.getBoolean("print_es_query_result", false);
		print_heatmap = inner.getBoolean("print_heatmap", false);
		debug_heatmap = inner.getBoolean("debug_heatmap", false);
		debug_visitor = inner.getBoolean("debug_visitor", false);
		log_elastic_disk_usage = inner.getBoolean("log_elastic_disk_usage", false);
		log_enduser_profile = inner.getBoolean("log_enduser_profile", false);
		heatmap_retain_secs = inner.getInt("heatmap_retain_secs", 600);
		heatmap_working_thread_count = inner.getInt("heatmap_working_thread_count", 1);
		write_heatmap_db = inner.getBoolean("write_heatmap_db", true);
		visitor_db_write_interval_min = inner.getInt("visitor_db_write_interval_min", 5);
		geoip2_data_city_file = inner.getValue("geoip2_data_city_file", "./conf/GeoLite2-City.mmdb");
		geoip_custome_city_file = inner.getValue("geoip_custome_city_file", "./conf/custom_city.txt");
		geoip_custome_max_count = inner.getInt("geoip_custome_max_count", 100000);
		user_agent_custom_file = inner.getValue("user_agent_custom_file", "./conf/user_agent.txt");
		xlog_profile_save_lower_bound_ms = inner.getInt("xlog_profile_save_lower_bound_ms", 0);
		xlog_profile_read_lower_bound_ms = inner.getInt("xlog_profile_read_lower_bound_ms", 0);
		api_http_port = inner.getInt("api_http_port", 6190);
	}

	/**
	 * Keys left out of getKeyValueInfo's result even when ConfigValueUtil reports them.
	 */
	private static HashSet<String> ignoreSet = new HashSet<String>();

	static {
		ignoreSet.add("property");
	}

	public Configure getInnerConfig() {
		return inner;
	}
	/**
	 * The key list comes from the defaults map, and for each key the current value is looked up in
	 * this instance's map by the same key. key, value and default are built as parallel lists, so
	 * index i in each describes the same setting.
	 */
	public MapValue getKeyValueInfo() {
		// defMap comes from a fresh defaults-only instance, while curMap comes from this live,
		// reloaded one.
		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new ConfigureT2(true));
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);

		MapValue m = new MapValue();
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");

		StringEnumer enu = defMap.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			if(ignoreSet.contains(key)){
				continue;
			}

			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}
	
}
