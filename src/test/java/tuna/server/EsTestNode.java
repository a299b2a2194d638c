package tuna.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.http.HttpServerTransport;

/**
 * Starts one real Elasticsearch 7.3.2 node inside the test JVM on loopback, once per test run,
 * and points the server's settings (scouter.config) at it.
 */
public class EsTestNode {
	private static ElasticsearchClusterRunner runner;
	private static int port;

	public static synchronized int start() throws IOException {
		if (runner != null) {
			return port;
		}
		File base = Files.createTempDirectory("t2-es").toFile();
		runner = new ElasticsearchClusterRunner();
		runner.onBuild((i, settings) -> settings.put("network.host", "127.0.0.1"));
		runner.build(ElasticsearchClusterRunner.newConfigs().basePath(base.getPath()).numOfNode(1)
				.baseHttpPort(9210).clusterName("t2-test").disableESLogger());
		runner.ensureYellow();
		port = runner.node().injector().getInstance(HttpServerTransport.class).boundAddress()
				.publishAddress().getPort();

		File conf = new File(base, "t2.conf");
		try (FileWriter w = new FileWriter(conf)) {
			w.write("es_server=127.0.0.1\nes_port=" + port + "\n");
			w.write("db_dir=" + new File(base, "database").getPath() + "\n");
			w.write("log_dir=" + new File(base, "logs").getPath() + "\n");
			// the visitor meter stores its counts on every pass (5 s) instead of every 5 minutes
			w.write("visitor_db_write_interval_min=0\n");
			// the licence's cloud check asks this machine, never the address the code names
			w.write("_aws_check_url=http://127.0.0.1:1/latest/meta-data/instance-id\n");
		}
		System.setProperty("scouter.config", conf.getPath());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				runner.close();
			} catch (IOException e) {
				// the JVM is going away
			}
			runner.clean();
		}));
		return port;
	}
}
