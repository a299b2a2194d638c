/*
 * Checks BrowserMgr's order of naming: a name from the custom hash file first, else a name and
 * version parsed from the user agent, else "etc". The custom file is set before the manager is
 * fetched, and the manager reads it on its own thread, so the first lookup is polled.
 */
package tuna.server.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tuna.server.TestSettings;

public class BrowserMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void customNameElseParsedElseEtc() throws Exception {
		File custom = tmp.newFile("user_agent.txt");
		Files.write(custom.toPath(), "# hash,name\n4242,Kiosk App\n".getBytes());
		TestSettings.set("user_agent_custom_file", custom.getPath());
		BrowserMgr mgr = BrowserMgr.getInstance();
		String chrome = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
				+ "Chrome/120.0.6099.109 Safari/537.36";
		// the custom file is read by the manager's own thread; an unknown agent is not cached
		assertTrue(TestSettings.waitFor(() -> "Kiosk App".equals(mgr.getBrowserType(4242, "curl/8.4.0"))));
		// Hash 4242 keeps its custom name even with a Chrome agent; 4243 has none, so the agent is
		// parsed; an unknown agent with no custom name gives "etc".
		assertEquals("Kiosk App", mgr.getBrowserType(4242, chrome));
		assertEquals("GOOGLE CHROME 120.0.6099.109", mgr.getBrowserType(4243, chrome));
		assertEquals("etc", mgr.getBrowserType(4245, "curl/8.4.0"));
	}
}
