package scouter.db.elastic.metering;

import java.util.List;
import java.util.TreeMap;

import scouter.config.CommonConfigure;
import scouter.db.elastic.vo.HeatMapBucket;
import scouter.db.elastic.vo.XLogHistoVo;
import scouter.lang.args.XLogInfoSearchArgs;
import tuna.server.counter.heatmap.HeatMapConstants;

/**
 * Turns the (time, elapsed) cells of a stored XLog histogram into a heat map: for each time slot
 * of the range, HEATMAP_ELAPSED_COUNT buckets of xlog_hist_elapsed_interval ms each (the last one
 * also takes everything slower), with counts and an error mark (a cell whose error sum is not
 * 0).
 */
public class XLogHistoMetering {

	public TreeMap<Long, HeatMapBucket[]> process(List<XLogHistoVo> list, long timeInterval, XLogInfoSearchArgs args) {
		TreeMap<Long, HeatMapBucket[]> result = new TreeMap<Long, HeatMapBucket[]>();
		if (list.size() == 0) {
			return result;
		}
		// every slot of the range is present, on the grid the aggregation's keys lie on
		long initTime = list.get(0).time;
		for (long time = initTime; time >= args.from; time -= timeInterval) {
			result.put(time, createBucket());
		}
		for (long time = initTime; time < args.to; time += timeInterval) {
			result.put(time, createBucket());
		}

		int elapsedInterval = CommonConfigure.getInstance().xlog_hist_elapsed_interval;
		for (XLogHistoVo vo : list) {
			HeatMapBucket[] buckets = result.get(vo.time);
			if (buckets == null) {
				buckets = createBucket();
				result.put(vo.time, buckets);
			}
			int index = Math.min(vo.elapsed / elapsedInterval, HeatMapConstants.HEATMAP_ELAPSED_COUNT - 1);
			buckets[index].count += (int) vo.count;
			if (vo.error != 0) {
				buckets[index].error = true;
			}
		}
		return result;
	}

	private HeatMapBucket[] createBucket() {
		HeatMapBucket[] buckets = new HeatMapBucket[HeatMapConstants.HEATMAP_ELAPSED_COUNT];
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = new HeatMapBucket();
		}
		return buckets;
	}
}
