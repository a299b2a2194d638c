package scouter.server.core;

import scouter.lang.pack.EndUserPack;
import scouter.server.Logger;
import scouter.server.core.sqltable.EndUserPerf;
import scouter.util.RequestQueue;

import tuna.server.ConfigureT2;
import tuna.server.counter.heatmap.HeatMapMeteringManager;
import tuna.server.db.elastic.EndUserTxESWR;

/**
 * Browser measurements (EndUserPack): queued by add and handed by one daemon thread to the
 * enduser index writer, to EndUserPerf (meters and resource profiles) and to the "e2e" heatmap.
 */
public class EndUserCore extends Thread {
	RequestQueue<EndUserPack> queue = new RequestQueue<EndUserPack>(ConfigureT2.getInstance().core_queue_size);

	private static EndUserCore inst = null;

	public static synchronized EndUserCore getInstance() {
		if (inst == null) {
			inst = new EndUserCore();
		}
		return inst;
	}

	private EndUserCore() {
		setDaemon(true);
		setName("thread-tuna-server-endUserCore");
		start();
	}

	public void run() {
		while (CoreRun.running()) {
			EndUserPack p = queue.get();
			EndUserTxESWR.getInstance().add(p);
			EndUserPerf.getInstance().add(p);
			HeatMapMeteringManager.getHeatMapMetering("e2e").add(p);
		}
	}

	public void add(EndUserPack p) {
		boolean ok = queue.put(p);
		if (ok == false) {
			Logger.println("EndUserCore", 10, "queue exceeded!!");
		}
	}
}
