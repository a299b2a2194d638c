/*
 * Turns the meters held by CounterManager into PerfCounterPack records and hands them to
 * PerfCountCore. One pass runs about every two seconds and another about every five minutes. Each
 * object name gets one pack per pass. Plain meters each become a counter, while country and region
 * meters are folded into a single map value per object. A daemon thread started by getInstance
 * drives both schedules, and a failing pass is printed without stopping the loop.
 */
package tuna.server.counter;

import java.util.Map;
import java.util.Map.Entry;

import scouter.lang.pack.PerfCounterPack;
import scouter.lang.value.DecimalValue;
import scouter.lang.value.DoubleValue;
import scouter.lang.value.MapValue;
import scouter.server.core.PerfCountCore;
import scouter.util.HashUtil;
import scouter.util.ThreadUtil;

public class CounterWorker extends Thread {

	/**
	 * Both intervals are in milliseconds and are compared in run with elapsed wall-clock time.
	 */
	long interval = 2000;
	long interval5m = 5 * 60 * 1000;
	private static CounterWorker inst = null;

	public synchronized static CounterWorker getInstance() {
		if (inst == null) {
			inst = new CounterWorker();
			inst.setDaemon(true);
			inst.start();
		}
		return inst;
	}

	private void processPerfMetric() {
		try {
			Map<String, Map<String, MeterPerf>> counterMap = CounterManager.getInstance().getCounterMap();
			for (Entry<String, Map<String, MeterPerf>> entry : counterMap.entrySet()) {
				String objName = entry.getKey();

				PerfCounterPack pPack = new PerfCounterPack();
				pPack.time = System.currentTimeMillis();
				pPack.objName = objName;
				// The 2-second packs use timetype 1 and the 5-minute packs use timetype 3.
				pPack.timetype = 1;

				int objHash = HashUtil.hash(pPack.objName);

				// 객체 이름
				pPack.data.put("objHash", new DecimalValue(objHash));
				pPack.data.put("time", new DecimalValue(pPack.time));

				Map<String, MeterPerf> perfMap = entry.getValue();
				for (Entry<String, MeterPerf> metric : perfMap.entrySet()) {
					String metricName = metric.getKey();
					MeterPerf meter = metric.getValue();
					// A null meter, or an aggType other than 1, 2 or 3 (such as the default 0), is
					// reported as 0.
					double value = 0;
					if (meter != null) {
						// aggType picks the reading over the last 10 buckets: 1 averages all adds,
						// 2 totals them, and 3 divides the total by 10, so a total of 50 gives
						// 5.0.
						if (meter.aggType == 1) // avg
							value = meter.getAvg(10);
						else if (meter.aggType == 2) // sum
							value = meter.getSum(10);
						else if (meter.aggType == 3) // tps
							value = meter.getSum(10) / 10d;
					}
					pPack.add(metricName, new DoubleValue(value));
				}
				// 데이터를 추가
				PerfCountCore.add(pPack);
			}
		} catch (Exception e) {
			// The exception goes up to run, which prints it, and the remaining objects of this
			// pass are skipped until the next interval.
			throw e;
		}
	}

	private void processPerfMetric5m() {
		try {
			Map<String, Map<String, MeterPerf>> counterMap = CounterManager.getInstance().getCounterMap();
			for (Entry<String, Map<String, MeterPerf>> entry : counterMap.entrySet()) {
				String objName = entry.getKey();

				PerfCounterPack pPack = new PerfCounterPack();
				pPack.time = System.currentTimeMillis();
				pPack.objName = objName;
				pPack.timetype = 3;

				int objHash = HashUtil.hash(pPack.objName);

				// 객체 이름
				pPack.data.put("objHash", new DecimalValue(objHash));
				pPack.data.put("time", new DecimalValue(pPack.time));

				Map<String, MeterPerf> perfMap = entry.getValue();
				for (Entry<String, MeterPerf> metric : perfMap.entrySet()) {
					String metricName = metric.getKey();
					MeterPerf meter = metric.getValue();
					double value = 0;
					if (meter != null) {
						// The rules are the same as in the 2-second pass but over 300 buckets, so
						// for aggType 3 a total of 600 gives 2.0.
						if (meter.aggType == 1) // avg
							value = meter.getAvg(300);
						else if (meter.aggType == 2) // sum
							value = meter.getSum(300);
						else if (meter.aggType == 3) // tps
							value = meter.getSum(300) / 300d;
					}
					pPack.add(metricName, new DoubleValue(value));
				}
				// 데이터를 추가
				PerfCountCore.add(pPack);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Country meters are packed under "50E" and region meters under "51E", each as a 10-bucket
	 * average.
	 */
	private void processLocationMetric() {
		try {
			Map<String, Map<String, MeterPerf>> countryCounterMap = CounterManager.getInstance()
					.getCountryCounterMap();
			for (Entry<String, Map<String, MeterPerf>> entry : countryCounterMap.entrySet()) {
				PerfCounterPack pPack = new PerfCounterPack();
				String objName = entry.getKey();
				Map<String, MeterPerf> perfMap = entry.getValue();
				MapValue value = new MapValue();
				for (Entry<String, MeterPerf> metric : perfMap.entrySet()) {
					String name = metric.getKey();
					MeterPerf meter = metric.getValue();
					// Location meters are always read as averages, whatever their aggType.
					value.put(name, new DoubleValue(meter.getAvg(10)));
				}

				pPack.time = System.currentTimeMillis();
				pPack.objName = objName;
				pPack.timetype = 1;

				int objHash = HashUtil.hash(pPack.objName);

				// 객체 이름
				pPack.data.put("objHash", new DecimalValue(objHash));
				// 시간
				pPack.data.put("time", new DecimalValue(pPack.time));

				// 데이터를 추가
				pPack.put("50E", value);
				PerfCountCore.add(pPack);
			}

			Map<String, Map<String, MeterPerf>> regionCounterMap = CounterManager.getInstance().getRegionCounterMap();
			for (Entry<String, Map<String, MeterPerf>> entry : regionCounterMap.entrySet()) {
				PerfCounterPack pPack = new PerfCounterPack();
				String objName = entry.getKey();
				Map<String, MeterPerf> perfMap = entry.getValue();
				MapValue value = new MapValue();
				for (Entry<String, MeterPerf> metric : perfMap.entrySet()) {
					String name = metric.getKey();
					MeterPerf meter = metric.getValue();
					value.put(name, new DoubleValue(meter.getAvg(10)));
				}

				pPack.time = System.currentTimeMillis();
				pPack.objName = objName;
				pPack.timetype = 1;

				int objHash = HashUtil.hash(pPack.objName);

				// 객체 이름
				pPack.data.put("objHash", new DecimalValue(objHash));
				// 시간
				pPack.data.put("time", new DecimalValue(pPack.time));

				// 데이터를 추가
				pPack.put("51E", value);
				PerfCountCore.add(pPack);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	@Override
	public void run() {

		// Starting at 0 makes both checks true on the first wake, so each pass runs once about a
		// second after the thread starts.
		long lastTime = 0;
		long lastTime5m = 0;
		
		while (true) {
			try {
				// Checks happen only once a second, so the real spacing between passes can run
				// somewhat past the interval.
				ThreadUtil.sleep(1000);
				long now = System.currentTimeMillis();
				try {
					if (interval <= now - lastTime) {
						// The time is recorded before the pass runs, so a pass that throws still
						// waits a full interval before it is tried again.
						lastTime = now;
						processPerfMetric();	
						processLocationMetric(); // 국가별 리전별 지표 수집
					}
					if (interval5m <= now - lastTime5m) {
						lastTime5m = now;
						processPerfMetric5m();
					}

				} catch (Throwable t) {
					t.printStackTrace();
				}
			} catch (Exception e) {

			}
		}
	}

}
