/*
 * Starts the server in a child JVM, as it is run for real, with a temporary t2.home whose
 * conf/t2.conf points at the in-JVM Elasticsearch node and at free ports. It then checks that the
 * collector holds its TCP and UDP port, that startup output names the home and has no exception,
 * and that the API reports no licence. A second test checks Main's private getParent by
 * reflection. freePort and post are the helpers.
 */
package tuna.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;

/** The server started as the README starts it: its own JVM, t2.home with conf/t2.conf. */
public class MainTest {

	@Test
	public void startsTheCollectorAndTheApiBehindTheLicence() throws Exception {
		int es = EsTestNode.start();
		File home = Files.createTempDirectory("t2-home").toFile();
		new File(home, "conf").mkdirs();
		int collector = freePort();
		int api = freePort();
		try (FileWriter w = new FileWriter(new File(home, "conf/t2.conf"))) {
			// The collector uses one port number for both UDP and TCP, which the UDP bind check
			// below relies on.
			w.write("net_udp_listen_port=" + collector + "\nnet_tcp_listen_port=" + collector + "\n");
			w.write("es_server=127.0.0.1\nes_port=" + es + "\napi_http_port=" + api + "\n");
			w.write("db_dir=" + home + "/database\nlog_dir=" + home + "/logs\n");
			// Sends the licence's cloud check to loopback port 1, so it stays on this machine.
			w.write("_aws_check_url=http://127.0.0.1:1/latest/meta-data/instance-id\n");
		}
		File out = new File(home, "out.txt");
		// Uses the test JVM's own java binary and classpath; output and errors go to out.txt,
		// which is read once the collector is up.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dt2.home=" + home, "-Dcom.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize=true",
				"-cp", System.getProperty("java.class.path"), "tuna.server.Main")
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			assertTrue(TestSettings.waitFor(() -> TestSettings.listening(collector)));
			// Binding the collector's UDP port must fail with BindException; if it binds, nothing
			// holds the port and the test fails.
			try (DatagramSocket udp = new DatagramSocket(collector)) {
				throw new AssertionError("the collector's UDP port is free");
			} catch (BindException listening) {
				// the collector holds it
			}
			String said = new String(Files.readAllBytes(out.toPath()));
			assertTrue(said, said.contains("# t2.home=" + home));
			assertTrue(said, !said.contains("Exception"));
			// the licence reader reports no licence through the API
			String licence = post(api, "[{\"reqType\":\"C05\"}]");
			assertTrue(licence, licence.replace(" ", "").contains("\"state\":false"));
		} finally {
			// Kills the child JVM and waits for it, so it does not outlive the test.
			server.destroyForcibly().waitFor();
		}
	}

	@Test
	public void installRootClimbsOneDirectoryPerLevel() throws Exception {
		Method getParent = Main.class.getDeclaredMethod("getParent", String.class, int.class);
		getParent.setAccessible(true);
		// Worked cases: level 1 drops the jar name, level 3 drops Main.class, server and tuna, and
		// climbing two levels above "file:/t2" gives null.
		assertEquals("jar:file:/opt/t2/lib", getParent.invoke(null, "jar:file:/opt/t2/lib/t2.jar", 1));
		assertEquals("file:/opt/t2/classes",
				getParent.invoke(null, "file:/opt/t2/classes/tuna/server/Main.class", 3));
		assertNull(getParent.invoke(null, "file:/t2", 2));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String post(int port, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		// The "\\A" delimiter makes the whole body one token; an empty body gives "".
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
