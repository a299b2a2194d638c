/*
 * Keeps a TCP link to the collector open under the object's hash and answers its calls from two
 * busy local threads and an in-memory config text, for the given time.
 */
package agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import scouter.io.DataInputX;
import scouter.io.DataOutputX;
import scouter.lang.pack.MapPack;
import scouter.lang.value.ListValue;
import scouter.net.NetCafe;
import scouter.net.TcpFlag;
import scouter.util.HashUtil;
import scouter.util.KeyGen;

/**
 * Stand-in for a scouter agent's TCP link (the agent is a program on the monitored host, not part
 * of this project). It opens the link to the collector's TCP port for its object and answers the
 * collector's calls from its own state: two worker threads busy "serving" a service, and a config
 * held as text in memory.
 */
public class AgentLink {
	private static final ThreadMXBean TMX = ManagementFactory.getThreadMXBean();

	private final String host;
	private final int port;
	private final int objHash;
	private final String service;
	private final Map<String, String> defaults;
	private String config;
	private final List<Worker> workers = new ArrayList<Worker>();

	public AgentLink(String host, int port, int objHash, String service, String config) {
		this.host = host;
		this.port = port;
		this.objHash = objHash;
		this.service = service;
		this.config = config;
		this.defaults = parse(config);
	}

	/** Keeps the link open (opening it again when the collector closes it) until the time given. */
	public void serve(long until) throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			workers.add(new Worker(i));
		}
		try {
			while (System.currentTimeMillis() < until) {
				try (Socket socket = new Socket(host, port)) {
					socket.setSoTimeout(1000);
					DataOutputX out = new DataOutputX(new BufferedOutputStream(socket.getOutputStream()));
					DataInputX in = new DataInputX(new BufferedInputStream(socket.getInputStream()));
					out.writeInt(NetCafe.TCP_AGENT);
					out.writeInt(objHash);
					out.flush();
					answerCalls(in, out, until);
				} catch (IOException closed) {
					Thread.sleep(500);
				}
			}
		} finally {
			for (Worker w : workers) {
				w.interrupt();
			}
		}
	}

	private void answerCalls(DataInputX in, DataOutputX out, long until) throws IOException {
		while (System.currentTimeMillis() < until) {
			String cmd;
			try {
				cmd = in.readText();
			} catch (java.net.SocketTimeoutException idle) {
				continue;
			}
			MapPack result = answer(cmd, (MapPack) in.readPack());
			if (result != null) {
				out.writeByte(TcpFlag.HasNEXT);
				out.writePack(result);
			}
			out.writeByte(TcpFlag.NoNEXT);
			out.flush();
		}
	}

	MapPack answer(String cmd, MapPack param) {
		MapPack p = new MapPack();
		if ("OBJECT_ACTIVE_SERVICE_LIST".equals(cmd)) {
			String[] keys = { "id", "elapsed", "service", "stat", "name", "cpu", "txid", "ip", "sql", "subcall", "login", "desc" };
			for (String key : keys) {
				p.newList(key);
			}
			for (Worker w : workers) {
				p.getList("id").add(w.getId());
				p.getList("elapsed").add(System.currentTimeMillis() - w.start);
				p.getList("service").add(service);
				p.getList("stat").add(w.getState().name());
				p.getList("name").add(w.getName());
				p.getList("cpu").add(TMX.getThreadCpuTime(w.getId()) / 1000000L);
				p.getList("txid").add(Long.toHexString(w.txid));
				p.getList("ip").add("127.0.0.1");
				p.getList("sql").add("");
				p.getList("subcall").add("");
				p.getList("login").add("");
				p.getList("desc").add("");
			}
		} else if ("OBJECT_THREAD_DETAIL".equals(cmd)) {
			long id = param.getLong("id");
			ThreadInfo info = TMX.getThreadInfo(id, Integer.MAX_VALUE);
			if (info == null) {
				return p;
			}
			p.put("Thread Id", String.valueOf(id));
			p.put("Thread Cpu Time", String.valueOf(TMX.getThreadCpuTime(id) / 1000000L));
			p.put("Thread User Time", String.valueOf(TMX.getThreadUserTime(id) / 1000000L));
			p.put("Blocked Count", String.valueOf(info.getBlockedCount()));
			p.put("Blocked Time", String.valueOf(info.getBlockedTime()));
			p.put("Waited Count", String.valueOf(info.getWaitedCount()));
			p.put("Waited Time", String.valueOf(info.getWaitedTime()));
			p.put("Lock Owner Id", String.valueOf(info.getLockOwnerId()));
			p.put("Lock Name", Objects.toString(info.getLockName(), ""));
			p.put("Lock Owner Name", Objects.toString(info.getLockOwnerName(), ""));
			p.put("State", info.getThreadState().name());
			StringBuilder stack = new StringBuilder();
			for (StackTraceElement e : info.getStackTrace()) {
				stack.append(e).append('\n');
			}
			p.put("Stack Trace", stack.toString());
		} else if ("LIST_CONFIGURE_WAS".equals(cmd)) {
			ListValue key = p.newList("key"), value = p.newList("value"), dflt = p.newList("default");
			for (Map.Entry<String, String> e : parse(config).entrySet()) {
				key.add(e.getKey());
				value.add(e.getValue());
				dflt.add(defaults.containsKey(e.getKey()) ? defaults.get(e.getKey()) : "");
			}
		} else if ("GET_CONFIGURE_WAS".equals(cmd)) {
			p.put("agentConfig", config);
		} else if ("SET_CONFIGURE_WAS".equals(cmd)) {
			// Unlike a scouter agent, which writes the new text to its config file and reloads it,
			// this only replaces the text in memory. It reports true without checking anything.
			config = param.getText("setConfig");
			p.put("result", "true");
		} else {
			return null;
		}
		return p;
	}

	/** The key=value lines of a config text, in their order. */
	private static Map<String, String> parse(String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.trim().startsWith("#")) {
				m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return m;
	}

	/** A thread that "serves" the service: it works a little, rests, and goes on until stopped. */
	private class Worker extends Thread {
		final long start = System.currentTimeMillis();
		final long txid = KeyGen.next();

		Worker(int n) {
			super("stand-in-worker-" + n);
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				for (int i = 0;; i++) {
					HashUtil.hash(service + i);
					if (i % 10000 == 0) {
						Thread.sleep(20);
					}
				}
			} catch (InterruptedException stopped) {
				// the link has stopped
			}
		}
	}
}
