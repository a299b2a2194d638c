package scouter.server.core;

import scouter.io.DataOutputX;
import scouter.lang.pack.WebPack;
import scouter.server.Logger;
import scouter.util.RequestQueue;
import scouter.util.StringLinkedSet;

import tuna.server.ConfigureT2;
import tuna.server.db.elastic.IWebPackWR;
import tuna.server.db.elastic.WebPackESWR;

/**
 * Web server requests (WebPack): queued by add and handed to the httpd index writer by one
 * daemon thread. addError keeps the uuids of the latest requests that ended in an error.
 */
public class HttpdCore extends Thread {
	RequestQueue<WebPack> queue = new RequestQueue<WebPack>(ConfigureT2.getInstance().core_queue_size);
	StringLinkedSet errorSet = new StringLinkedSet().setMax(ConfigureT2.getInstance().httpd_queue_size);
	IWebPackWR wr = WebPackESWR.getInstance();

	private static HttpdCore inst = null;

	public static synchronized HttpdCore getInstance() {
		if (inst == null) {
			inst = new HttpdCore();
		}
		return inst;
	}

	private HttpdCore() {
		setDaemon(true);
		setName("thread-tuna-server-httpdCore");
		start();
	}

	public void run() {
		while (CoreRun.running()) {
			process(queue.get());
		}
	}

	public void add(WebPack p) {
		// A time of 0 means unset, so the arrival time is stamped here.
		if (p.time == 0)
			p.time = System.currentTimeMillis();

		boolean ok = queue.put(p);
		if (ok == false) {
			Logger.println("HttpdCore", 10, "queue exceeded!!");
		}
	}

	public void addError(String uuid) {
		errorSet.put(uuid);
	}

	private void process(WebPack p) {
		try {
			byte[] b = new DataOutputX().writePack(p).toByteArray();
			wr.add(p.time, p.uuid, (int) (p.endTime - p.startTime), b, p);
		} catch (Exception ex) {
			Logger.println(ex);
		}
	}
}
