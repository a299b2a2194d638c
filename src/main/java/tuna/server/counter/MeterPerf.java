/*
 * Adds values into time-sliced buckets kept by MeteringUtil. It then reads back either the total
 * or the total divided by the number of adds across the most recent buckets.
 */
package tuna.server.counter;

import scouter.lang.ref.DOUBLE;
import scouter.lang.ref.INT;
import scouter.util.MeteringUtil;

public class MeterPerf {

	static class Bucket {
		double value;
		/**
		 * count holds the number of add calls, so the average weights each added value equally.
		 */
		int count;
	}

	private MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		@Override
		protected Bucket create() {
			return new Bucket();
		}

		@Override
		protected void clear(Bucket o) {
			o.value = 0;
			o.count = 0;
		}
	};

	/**
	 * Synchronized, as the reads are, so that concurrent adds to the current bucket do not lose
	 * updates.
	 */
	public synchronized void add(double value) {
		Bucket b = meter.getCurrentBucket();
		b.value += value;
		b.count++;
	}

	public int aggType;

	public synchronized double getAvg(int period) {
		final INT count = new INT();
		final DOUBLE sum = new DOUBLE();
		meter.search(period, new MeteringUtil.Handler<Bucket>() {
			@Override
			public void process(Bucket u) {
				sum.value += u.value;
				count.value += u.count;
			}
		});
		// For example, buckets holding 30 from 3 adds and 10 from 1 add give 40 / 4 = 10, and with
		// no adds the result is 0 rather than NaN.
		return (count.value == 0 ? 0 : sum.value / count.value);
	}

	public synchronized double getSum(int period) {
		final DOUBLE sum = new DOUBLE();
		meter.search(period, new MeteringUtil.Handler<Bucket>() {
			@Override
			public void process(Bucket u) {
				sum.value += u.value;
			}
		});
		return sum.value;
	}

}
