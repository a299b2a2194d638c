/*
 * Maps a numeric user-agent hash to a browser label. A daemon thread started by getInstance
 * rereads a comma-separated custom file every ten seconds and adds its entries to a cache.
 * getBrowserType checks that cache first. Otherwise it parses the user-agent string with the
 * detector and caches the label under the same hash.
 */
package tuna.server.browser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

import net.pieroxy.ua.detection.UserAgentDetectionResult;
import net.pieroxy.ua.detection.UserAgentDetector;

import scouter.server.Logger;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class BrowserMgr extends Thread {

	static BrowserMgr inst = null;

	public final static synchronized BrowserMgr getInstance() {
		if (inst == null) {
			inst = new BrowserMgr();
			detector = new UserAgentDetector();
			inst.setDaemon(true);
			inst.setName(ThreadUtil.getName(inst));
			inst.start();
		}
		return inst;
	}
	
	ConfigureT2 conf = ConfigureT2.getInstance();
	boolean running = true;
	private HashMap<Integer, String> browserMap = new HashMap<>();
	static UserAgentDetector detector;
	
	private void loadData() {
		String dataPath = conf.user_agent_custom_file;

		// If the file is missing or unreadable, the exception is dropped and the cache keeps what
		// it already had.
		try (BufferedReader br = new BufferedReader(new FileReader(dataPath))) {
			String line;
			while ((line = br.readLine()) != null) {
				// 문자열 처리
				if (line.startsWith("#"))
					continue;
				// The expected form is "hash,label", and fields after the second are ignored.
				String[] data = line.split(",");
				if (data.length < 2) {
					Logger.println("Invalid custom browser data format.");
					continue;
				}
				try {
					int agentHash = Integer.parseInt(data[0]);
					// An entry already present, from an earlier load or a detection, is kept, so
					// editing a label in the file does not replace a cached one.
					if (!browserMap.containsKey(agentHash))
						browserMap.put(agentHash, data[1]);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void run() {
		while (running) {
			loadData();
			ThreadUtil.sleep(10000);
		}
	}
	
	public String getBrowserType(int agentHash, String agentString) { 
		if (browserMap.containsKey(agentHash))
			return browserMap.get(agentHash);
		UserAgentDetectionResult uad = detector.parseUserAgent(agentString);
		StringBuilder sb = new StringBuilder();
		// Unknown vendors return "etc" without being cached, so the same string is parsed again on
		// the next call.
		if (uad.getBrowser().getVendor().name().equalsIgnoreCase("unknown"))
			return "etc";
		sb.append(uad.getBrowser().getVendor()).append(" ").append(uad.getBrowser().getFamily()).append(" ").append(uad.getBrowser().getVersion());
		browserMap.put(agentHash, sb.toString());
		return sb.toString();
	}
	
	public static void main(String[] args) {
		BrowserMgr mgr = BrowserMgr.getInstance();
		mgr.getBrowserType(123, "aad");
	}
	
}
