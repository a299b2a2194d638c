package tuna.server.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.fasterxml.jackson.databind.ObjectMapper;

import scouter.lang.pack.ObjectPack;
import scouter.server.core.AgentManager;

import tuna.server.TestSettings;

/**
 * Test aid: the API's Jetty on a free loopback port, once per JVM, and POSTs to it.
 */
public class ApiClient {
	private static int port;

	public static synchronized void start() throws Exception {
		if (port == 0) {
			TestSettings.configure();
			Server server = ApiHttpServer.start(new InetSocketAddress("127.0.0.1", 0));
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
	}

	/** The answer's text ("" when there is none) to a body written with ' for ". */
	public static String post(String path, String body) throws Exception {
		start();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.replace('\'', '"').getBytes("UTF-8"));
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
		}
		return buf.toString("UTF-8").trim();
	}

	/** A live object of the collector, as an agent's object pack registers it. */
	public static ObjectPack agent(int objHash, String objType) {
		ObjectPack p = new ObjectPack();
		p.objHash = objHash;
		p.objType = objType;
		p.objName = "/api-test/" + objHash;
		p.address = "127.0.0.1";
		p.alive = true;
		AgentManager.active(p);
		return p;
	}

	/** JSON written with ' for ", parsed. */
	public static Object json(String text) throws Exception {
		return new ObjectMapper().readValue(text.replace('\'', '"'), Object.class);
	}

	/** The answer as a map of request keys. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> call(String path, String body) throws Exception {
		return new ObjectMapper().readValue(post(path, body), Map.class);
	}
}
