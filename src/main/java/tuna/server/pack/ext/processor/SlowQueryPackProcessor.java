/*
 * Takes packs of type 112, passes them as SlowQueryPack2 to the SlowQueryCore2 singleton and
 * returns true; any other type returns false untouched.
 */
package tuna.server.pack.ext.processor;

import scouter.lang.pack.Pack;
import scouter.lang.pack.SlowQueryPack2;
import scouter.server.core.SlowQueryCore2;
import scouter.server.netio.data.IPackProcessor;

public class SlowQueryPackProcessor implements IPackProcessor {

	public SlowQueryPackProcessor() {
	}

	@Override
	public boolean process(Pack pack) {
		if (pack.getPackType() != 112)
			return false;
		SlowQueryCore2.getInstance().add((SlowQueryPack2) pack);
		return true;
	}

}
