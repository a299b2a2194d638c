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

	private static ConfigureT2 instance = null;
	private static Configure inner = null;
	
	public static final synchronized ConfigureT2 getInstance() {
		if (instance == null) {
			inner = Configure.getInstance();
			instance = new ConfigureT2();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public boolean ent_mode_enabled_r = false;
	public boolean ent_run_with_daemon_r = true;
	public boolean ent_auth_enabled = false;
	
	public String _aws_check_url = "http://169.254.169.254/latest/meta-data/instance-id";
	public int _aws_check_conn_timeout = 3000;
	public int _aws_check_read_timeout = 5000;
	public boolean _aws_check_trace = false;
	public boolean _license_trace = false;

	public boolean _use_check_error_web = false;

	private ConfigureT2() {
		ent_mode_enabled_r = inner.getBoolean("ent_mode_enabled_r", false);
		ent_run_with_daemon_r = inner.getBoolean("ent_run_with_daemon_r", true);
		ent_auth_enabled = inner.getBoolean("ent_auth_enabled", false);
		
		_aws_check_url = inner.getValue("_aws_check_url", "http://169.254.169.254/latest/meta-data/instance-id");
		_aws_check_conn_timeout = inner.getInt("_aws_check_conn_timeout", 3000);
		_aws_check_read_timeout = inner.getInt("_aws_check_read_timeout", 5000);
		_aws_check_trace = inner.getBoolean("_aws_check_trace", false);
		_license_trace = inner.getBoolean("_license_trace", false);

		_use_check_error_web = inner.getBoolean("use_check_error_web", false);
	}

	private boolean running = true;

	public void run() {
		while (running) {
			reload();
			ThreadUtil.sleep(3000);
		}
	}

	private ConfigureT2(boolean reload) {
	}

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
	}

	private static HashSet<String> ignoreSet = new HashSet<String>();

	static {
		ignoreSet.add("property");
	}

	public Configure getInnerConfig() {
		return inner;
	}
	public MapValue getKeyValueInfo() {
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
