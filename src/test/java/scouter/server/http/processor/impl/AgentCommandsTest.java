/*
 * Drives the agent-facing API codes end to end. The test first moves the collector's TCP server to
 * a free port. It then runs an AgentLink for object 7301 on a daemon thread connected to that
 * port, and posts requests to /api. A98 must list a busy thread on the /linked service, and A99
 * with that thread's id must return a stack trace from the link's worker. C04 sets an agent config
 * line, which C03 then reports along with its default.
 */
package scouter.server.http.processor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import scouter.server.Configure;
import scouter.server.netio.service.net.TcpServer$;

import agent.AgentLink;
import tuna.server.TestSettings;
import tuna.server.http.ApiClient;

/** The codes that ask the agent itself (A98, A99, C03, C04), over the agent's TCP link to the collector. */
public class AgentCommandsTest {

	@SuppressWarnings("unchecked")
	@Test
	public void agentCommandsOverTheAgentsTcpLink() throws Exception {
		// the collector's TCP server, on a free port for this test only
		Configure conf = TestSettings.configure();
		int configured = conf.net_tcp_listen_port;
		// Binding port 0 picks a free port; the socket closes at the end of the block, leaving the
		// port open for the TCP server.
		try (ServerSocket s = new ServerSocket(0)) {
			conf.net_tcp_listen_port = s.getLocalPort();
		}
		// The port is read back from the running TcpServer's configuration and polled until
		// something listens on it.
		int port = TcpServer$.MODULE$.conf().net_tcp_listen_port;
		assertTrue(TestSettings.waitFor(() -> TestSettings.listening(port)));
		// The original port is put back only after the server listens on the free one, so the rest
		// of the suite sees the usual setting.
		conf.net_tcp_listen_port = configured;
		ApiClient.agent(7301, "tomcat");
		// The link serves for at most a minute; as a daemon thread it cannot keep the JVM alive
		// after the tests finish.
		Thread link = new Thread(() -> {
			try {
				new AgentLink("127.0.0.1", port, 7301, "/linked", "trace_interservice_enabled=false\n").serve(System.currentTimeMillis() + 60000);
			} catch (InterruptedException stopped) {
				// the test is over
			}
		});
		link.setDaemon(true);
		link.start();

		// Polled because the agent needs time to connect before A98 can reach it.
		assertTrue(TestSettings.waitFor(() -> ApiClient.post("/api", "{'reqType':'A98','objHash':[7301]}").contains("stand-in-worker-1")));
		Map<String, Object> busy = ((List<Map<String, Object>>) ApiClient.call("/api", "{'reqType':'A98','objHash':[7301]}").get("A98")).get(0);
		assertEquals("/linked", busy.get("service"));
		Map<String, Object> detail = ((List<Map<String, Object>>) ApiClient.call("/api",
				"{'reqType':'A99','objHash':[7301],'param':{'id':" + busy.get("id") + "}}").get("A99")).get(0);
		assertEquals(busy.get("id"), detail.get("Thread Id"));
		assertTrue(detail.toString(), ((String) detail.get("Stack Trace")).contains("AgentLink$Worker.run"));

		Map<String, Object> m = ApiClient.call("/api", "{'reqType':'C04','objHash':[7301],'param':{'agentConfig':'trace_interservice_enabled=true'}}");
		assertEquals(ApiClient.json("[{'result':'success'}]"), m.get("C04"));
		m = ApiClient.call("/api", "{'reqType':'C03','objHash':[7301]}");
		assertEquals(ApiClient.json("[{'configTable':[{'key':'trace_interservice_enabled','value':'true','default':'false'}],"
				+ "'agentConfig':'trace_interservice_enabled=true'}]"), m.get("C03"));
	}
}
