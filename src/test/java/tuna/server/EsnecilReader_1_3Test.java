/*
 * Tests the licence reader's outcomes: a missing or malformed key leaves Configure.WORKABLE false,
 * and expiry and cloud checks set flags and raise alerts. The first test drives the shared,
 * running reader by interrupting it and polling with waitFor for an alert, a console line or the
 * licence info. The second makes a separate, unstarted reader by reflection and calls its private
 * checkDuration and checkCloud directly, so no background pass is involved.
 */
package tuna.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scouter.lang.pack.AlertPack;
import scouter.lang.value.MapValue;
import scouter.server.Configure;
import scouter.server.core.cache.AlertCache;
import scouter.util.DateUtil;

public class EsnecilReader_1_3Test {

	/**
	 * Scans the cached alerts of "tuna" for one with this title; a null message accepts any
	 * message, so only the title has to match.
	 */
	static boolean alerted(String title, String message) {
		for (AlertPack p : AlertCache.get("tuna", 0, 0).data()) {
			if (p.title.equals(title) && (message == null || p.message.equals(message)))
				return true;
		}
		return false;
	}

	@Test
	public void noKeyOrBadKeyLeavesTheServerNotWorkable() throws Exception {
		Configure conf = TestSettings.configure();
		conf.property.remove("license");
		EsnecilReader_1_3 reader = EsnecilReader_1_3.getInstance();
		// The test relies on the interrupt to make the reader look at the changed settings, then
		// polls up to 20 s for the NO_TUNA_LICENSE alert.
		reader.interrupt();
		assertTrue(TestSettings.waitFor(() -> alerted("NO_TUNA_LICENSE", "No TunA License!! Please check")));
		assertFalse(Configure.WORKABLE);
		MapValue info = reader.getLicenseInfo();
		assertFalse(info.getBoolean("state"));
		assertEquals(0, info.getInt("type"));

		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		// The malformed-key complaint is printed to standard output, not raised as an alert, so
		// output is captured with autoflush on; the finally block restores it and removes the key
		// again so later tests see no licence.
		System.setOut(new PrintStream(said, true));
		try {
			conf.property.setProperty("license", "ABCDEFGHabcdefgh12345678");
			reader.interrupt();
			assertTrue(TestSettings.waitFor(() -> said.toString().contains(
					"license is invalid, please check the 'license' in the Config file")));
		} finally {
			System.setOut(out);
			conf.property.remove("license");
		}
		// Gives the reader a moment after its message before WORKABLE and the licence state are
		// read.
		Thread.sleep(300);
		assertFalse(Configure.WORKABLE);
		assertFalse(reader.getLicenseInfo().getBoolean("state"));
	}

	@Test
	public void expiryWarningAndCloudChecks() throws Exception {
		TestSettings.configure();
		EsnecilReader_1_3.getInstance();
		// A second reader, never started: its checks run only when called here, and it never
		// sets WORKABLE.
		Constructor<EsnecilReader_1_3> make = EsnecilReader_1_3.class.getDeclaredConstructor();
		make.setAccessible(true);
		EsnecilReader_1_3 r = make.newInstance();
		Method checkDuration = EsnecilReader_1_3.class.getDeclaredMethod("checkDuration");
		Method checkCloud = EsnecilReader_1_3.class.getDeclaredMethod("checkCloud");
		checkDuration.setAccessible(true);
		checkCloud.setAccessible(true);
		// an address-bound key is matched against every local address
		assertTrue(r.addressSet.contains("127.0.0.1"));

		// the day after the licence's last day is past it
		r.durationOk = true;
		// Yesterday's date as the last day means the licence has run out: durationOk turns false
		// and a LICENSE_EXPIRATION alert is expected.
		r.to = DateUtil.yyyymmdd(System.currentTimeMillis() - DateUtil.MILLIS_PER_DAY);
		checkDuration.invoke(r);
		assertFalse(r.durationOk);
		assertTrue(alerted("LICENSE_EXPIRATION", null));

		r.durationOk = true;
		r.lastCheckDurationTime = 0;
		// With the last day three days ahead, the licence is still valid and the warning names the
		// days left: "Valid license remains 3 day(s).".
		r.to = DateUtil.yyyymmdd(System.currentTimeMillis() + 3 * DateUtil.MILLIS_PER_DAY);
		checkDuration.invoke(r);
		assertTrue(r.durationOk);
		assertTrue(alerted("LICENSE_WARNING", "Valid license remains 3 day(s)."));

		// the cloud check asks the address set in _aws_check_url, here a server on loopback
		HttpServer metadata = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Counts requests, so the test proves checkCloud asked this loopback server exactly once.
		AtomicInteger asked = new AtomicInteger();
		metadata.createContext("/latest/meta-data/instance-id", ex -> {
			asked.incrementAndGet();
			byte[] id = "i-0123456789".getBytes();
			ex.sendResponseHeaders(200, id.length);
			ex.getResponseBody().write(id);
			ex.close();
		});
		metadata.start();
		try {
			// TestSettings.set writes both ConfigureT2's field and Configure's property, so
			// checkCloud reads this URL now and a reload keeps it.
			TestSettings.set("_aws_check_url",
					"http://127.0.0.1:" + metadata.getAddress().getPort() + "/latest/meta-data/instance-id");
			checkCloud.invoke(r);
		} finally {
			metadata.stop(0);
		}
		assertEquals(1, asked.get());
		assertTrue(r.cloudOk);

		// Binding port 0 and closing at once yields a loopback port with no listener; the refused
		// connection must leave cloudOk false.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		TestSettings.set("_aws_check_url", "http://127.0.0.1:" + closed.getLocalPort() + "/latest/meta-data/instance-id");
		checkCloud.invoke(r);
		assertFalse(r.cloudOk);
	}
}
