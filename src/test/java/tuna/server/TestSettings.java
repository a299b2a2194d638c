package tuna.server;

import java.io.IOException;

import scouter.server.Configure;

/**
 * Settings for tests. Configure is one per JVM and keeps the first scouter.config it reads, so
 * every test takes the one conf that EsTestNode writes.
 */
public class TestSettings {

	public static synchronized Configure configure() throws IOException {
		EsTestNode.start();
		return Configure.getInstance();
	}

	/** Sets a text setting of ConfigureT2 now, and in Configure so that its reload keeps it. */
	public static void set(String key, String value) throws Exception {
		configure().property.setProperty(key, value);
		ConfigureT2.class.getField(key).set(ConfigureT2.getInstance(), value);
	}

	/** Waits up to 20 seconds for a daemon's next pass to make the condition true. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(200);
		}
		return true;
	}

	/** Whether something listens on the loopback TCP port. */
	public static boolean listening(int port) {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException notYet) {
			return false;
		}
	}
}
