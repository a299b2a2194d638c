/*
 * Estimates distinct visitors per monitored object with HyperLogLog sketches, bucketed by hour.
 * put records each XLog's user id in the sketch for its object and end-time hour, and remembers
 * that end time's UTC day. A daemon thread wakes every five seconds, clears all buckets when the
 * current UTC day differs from the remembered one, and at the configured write interval sends
 * hourly and daily counts to VisitorESWR. The nested concurrent maps are shared between put
 * callers and that thread.
 */
package scouter.server.core;

import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import scouter.db.elastic.vo.VisitorVo;
import scouter.lang.pack.XLogPack;
import scouter.server.Logger;
import scouter.util.DateTimeUtil;

import tuna.server.ConfigureT2;
import tuna.server.db.elastic.VisitorESWR;

public class VisitorCalc extends Thread {
	private static VisitorCalc inst = null;
	private HyperLogLog hll;

	/**
	 * Object hash to hour key to sketch; every sketch uses precision 10, so they can be merged
	 * with addAll.
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Long, HyperLogLog>> objectVisitorMap;

	/**
	 * UTC day of the latest recorded XLog; empty until the first put, which keeps checkDate from
	 * clearing early.
	 */
	private String lastTime = "";

	private ConfigureT2 conf = ConfigureT2.getInstance();
	private int SLEEP_INTERVAL = 5000;
	private int dbWriteInterval;

	public static synchronized VisitorCalc getInstance() {
		if (inst == null) {
			inst = new VisitorCalc();
		}
		return inst;
	}

	private VisitorCalc() {
		objectVisitorMap = new ConcurrentHashMap<Integer, ConcurrentHashMap<Long, HyperLogLog>>();
		dbWriteInterval = conf.visitor_db_write_interval_min * 60000;  // minute > ms 

		setDaemon(true);
		setName("thread-visitgor-calc");
		start();
	}

	public void run() {

		long xtime = 0;
		while (CoreRun.running()) {
			try {
				checkDate();

				Thread.sleep(SLEEP_INTERVAL);

				long now = System.currentTimeMillis();
				// Re-read on each pass so a config change applies without a restart; e.g. 5
				// minutes gives 300000 ms.
				dbWriteInterval = conf.visitor_db_write_interval_min * 60000;  // minute > ms
				// xtime starts at 0, so the first pass after the first sleep already writes.
				if (dbWriteInterval <= now - xtime) {
					xtime = now;

					List<VisitorVo> visitorVoList = new ArrayList<VisitorVo>();

					for (int objHash : objectVisitorMap.keySet()) {
						HyperLogLog dailyVisitorHll = new HyperLogLog(10);

						ConcurrentHashMap<Long, HyperLogLog> hourlyVisitorLog = objectVisitorMap.get(objHash);
						
						// Objects with no sketch for the current hour are skipped entirely, and
						// they get no daily record on that pass either.
						long currentHour = DateTimeUtil.getConvertHourTime(System.currentTimeMillis());
						HyperLogLog hourlyVisitorHll = hourlyVisitorLog.get(currentHour);
						
						if (hourlyVisitorHll == null) {
							continue;
						}

						if(conf.debug_visitor) {
							System.out.println("objHash : " + objHash + " hh:" + currentHour + " visitor:"+hourlyVisitorHll.cardinality());
						}
						
						{
							VisitorVo vo = new VisitorVo();
							vo.objHash = objHash;
							vo.time = currentHour;
							vo.count = hourlyVisitorHll.cardinality();
							// div 0 marks the hourly count; the daily record below uses div 1 with
							// the same hour as its time.
							vo.div = 0;

							visitorVoList.add(vo);
						}

						// daily
						for (Long hh : hourlyVisitorLog.keySet()) {
							HyperLogLog hll = hourlyVisitorLog.get(hh);
							dailyVisitorHll.addAll(hll);
						}

						VisitorVo totalVo = new VisitorVo();
						totalVo.objHash = objHash;
						totalVo.time = currentHour;
						totalVo.count = dailyVisitorHll.cardinality();
						totalVo.div = 1;

						visitorVoList.add(totalVo);
					}

					VisitorESWR.getInstance().add(visitorVoList);
				}

			} catch (Exception ex) {
				Logger.println("[S902]", 10, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Errors are logged, so a bad pack never reaches the caller.
	 */
	public void put(XLogPack xLogPack) {
		try {
			lastTime = DateTimeUtil.yyyymmdd_utc(xLogPack.endTime);
			long hour = DateTimeUtil.getConvertHourTime(xLogPack.endTime);
			
			ConcurrentHashMap<Long, HyperLogLog> hourlyVisitorLog = objectVisitorMap.get(xLogPack.objHash);
			if (hourlyVisitorLog == null) {
				hourlyVisitorLog = new ConcurrentHashMap<Long, HyperLogLog>();
				hourlyVisitorLog.put(hour, new HyperLogLog(10));
				objectVisitorMap.put(xLogPack.objHash, hourlyVisitorLog);
			}

			HyperLogLog hyperLogLog = hourlyVisitorLog.get(hour);
			if (hyperLogLog == null) {
				hyperLogLog = new HyperLogLog(10);
				hourlyVisitorLog.put(hour, hyperLogLog);
			}
			hyperLogLog.offer(xLogPack.userid);

		} catch (Exception e) {
			Logger.println("[S901]" + e.getMessage(), e);
		}
	}

	private void init(int objHash) {

	}

	private void clearAll() {
		for (ConcurrentHashMap<Long, HyperLogLog> hourlyVisitorLog : objectVisitorMap.values()) {
			hourlyVisitorLog.clear();
		}
		objectVisitorMap.clear();
		Logger.println("visitor bucket clear.");
	}

	/**
	 * Called at the start of each pass; the clearing makes the daily merge cover only hours from
	 * the current UTC day, and a rethrown error is logged by run.
	 */
	private void checkDate() {
		try {
			String now = DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis());
			if (lastTime.equals("") || lastTime.equals(now)) {
				return;
			}
			clearAll();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Shows how sketches merge: the union of {123,4,5,4322} and {1,2,3,4,4322} has 7 distinct
	 * values, so total should print an estimate near 7.
	 */
	public static void main(String[] args) throws CardinalityMergeException {
		HyperLogLog hll = new HyperLogLog(10);
		hll.offer(123);
		hll.offer(4);
		hll.offer(4);
		hll.offer(5);
		hll.offer(4);
		hll.offer(4322);

		HyperLogLog hll2 = new HyperLogLog(10);
		hll2.offer(1);
		hll2.offer(2);
		hll2.offer(3);
		hll2.offer(4);
		hll2.offer(4);
		hll2.offer(4322);

		HyperLogLog total = new HyperLogLog(10);
		total.addAll(hll);
		total.addAll(hll2);

		System.out.println("cardinality:" + hll.cardinality());
		System.out.println("cardinality2:" + hll2.cardinality());
		System.out.println("total:" + total.cardinality());

	}

}
