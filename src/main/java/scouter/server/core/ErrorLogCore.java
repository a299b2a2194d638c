package scouter.server.core;

import scouter.lang.pack.ErrorLogPack;
import scouter.server.Logger;
import scouter.util.RequestQueue;

import tuna.server.ConfigureT2;

/**
 * Error logs that agents send: queued by add, and written line by line, with the agent's name,
 * to the server log by one daemon thread.
 */
public class ErrorLogCore extends Thread {
	RequestQueue<ErrorLogPack> queue = new RequestQueue<ErrorLogPack>(ConfigureT2.getInstance().core_queue_size);

	private static ErrorLogCore inst = null;

	private static synchronized ErrorLogCore getInstance() {
		if (inst == null) {
			inst = new ErrorLogCore();
		}
		return inst;
	}

	private ErrorLogCore() {
		setDaemon(true);
		setName("thread-tuna-server-errorLogCore");
		start();
	}

	public void run() {
		while (CoreRun.running()) {
			process(queue.get());
		}
	}

	public static void add(ErrorLogPack p) {
		// A time of 0 means unset, so the arrival time is stamped here.
		if (p.time == 0)
			p.time = System.currentTimeMillis();

		boolean ok = getInstance().queue.put(p);
		if (ok == false) {
			Logger.println("ErrorLogCore", 10, "queue exceeded!!");
		}
	}

	private void process(ErrorLogPack p) {
		String objName = AgentManager.getAgentName(p.objHash);
		for (String line : new String(p.buffer).split("\n")) {
			if (line.trim().length() > 0) {
				Logger.println("[ErrorLog] " + objName + " " + line.trim());
			}
		}
	}
}
