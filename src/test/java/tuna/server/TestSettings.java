package tuna.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import scouter.server.Configure;

/**
 * Settings for tests that need Configure but no Elasticsearch. Configure is one per JVM: when no
 * test before has pointed scouter.config at a file, a small one is written in a temp folder.
 */
public class TestSettings {

	public static synchronized Configure configure() throws IOException {
		// Configure's JAXB 2.3.0 cannot generate its optimized accessors on Java 9+.
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
		if (System.getProperty("scouter.config") == null) {
			File dir = Files.createTempDirectory("t2-conf").toFile();
			File conf = new File(dir, "t2.conf");
			try (FileWriter w = new FileWriter(conf)) {
				w.write("db_dir=" + new File(dir, "database").getPath() + "\n");
				w.write("log_dir=" + new File(dir, "logs").getPath() + "\n");
			}
			System.setProperty("scouter.config", conf.getPath());
		}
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
}
