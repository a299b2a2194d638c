/*
 * Takes packs of type 111, passes them as ErrorLogPack to the static ErrorLogCore.add and returns
 * true; any other type returns false untouched.
 */
package tuna.server.pack.ext.processor;

import scouter.lang.pack.ErrorLogPack;
import scouter.lang.pack.Pack;
import scouter.server.core.ErrorLogCore;
import scouter.server.netio.data.IPackProcessor;

public class ErrorLogPackProcessor implements IPackProcessor {

	public ErrorLogPackProcessor() {
	}

	@Override
	public boolean process(Pack pack) {
		if (pack.getPackType() != 111)
			return false;
		ErrorLogCore.add((ErrorLogPack) pack);
		return true;
	}

}
