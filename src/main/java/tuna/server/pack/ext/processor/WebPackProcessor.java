/*
 * Takes packs of type 90 as WebPack and feeds meters that are looked up by object name and meter
 * name. Elapsed time goes into web_time and one unit into web_tps; for error statuses one unit
 * also goes into web_error. The pack is then handed to HttpdCore. Any other type returns false
 * untouched.
 */
package tuna.server.pack.ext.processor;

import scouter.lang.pack.Pack;
import scouter.lang.pack.WebPack;
import scouter.server.core.HttpdCore;
import scouter.server.netio.data.IPackProcessor;

import tuna.server.ConfigureT2;
import tuna.server.counter.CounterManager;
import tuna.server.counter.MeterPerf;

public class WebPackProcessor implements IPackProcessor {

	public WebPackProcessor() {
	}

	@Override
	public boolean process(Pack pack) {
		if (pack.getPackType() != 90)
			return false;

		WebPack wpack = (WebPack) pack;

		// Elapsed time is endTime minus startTime, in the same unit as the pack's timestamps.
		MeterPerf meter = CounterManager.getInstance().getMeter(wpack.objName, "web_time");
		meter.add(wpack.endTime - wpack.startTime);
		meter.aggType = 1;

		meter = CounterManager.getInstance().getMeter(wpack.objName, "web_tps");
		meter.add(1.0);
		meter.aggType = 3;

		// Counts statuses 400 to 599 (client and server errors) as errors.
		if (wpack.status >= 400 && wpack.status < 600) {
			// The uuid is passed to addError only when this flag is on, but web_error is counted
			// either way.
			if (ConfigureT2.getInstance()._use_check_error_web) {
				HttpdCore.getInstance().addError(wpack.uuid);
			}

			meter = CounterManager.getInstance().getMeter(wpack.objName, "web_error");
			meter.add(1.0);
			meter.aggType = 2;
		}

		HttpdCore.getInstance().add(wpack);

		return true;
	}

	public static void main(String[] args) throws InterruptedException {
		// Sample run: the elapsed time is 100003 - 10000 = 90003, so web_time gets 90003. The
		// sleep then blocks the main thread for 1,000,000 ms, about 17 minutes.
		WebPack pack = new WebPack();
		pack.startTime = 10000;
		pack.endTime = 100003;
		pack.objName = "testobj";
		pack.objHash = 123;
		pack.uuid = "123334";
		new WebPackProcessor().process(pack);
		Thread.sleep(1000000);
	}

}
