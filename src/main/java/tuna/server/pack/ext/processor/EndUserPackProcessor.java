/*
 * Takes packs of type 91, passes them as EndUserPack to the EndUserCore singleton and returns
 * true; any other type returns false untouched.
 */
package tuna.server.pack.ext.processor;

import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.Pack;
import scouter.server.core.EndUserCore;
import scouter.server.netio.data.IPackProcessor;

public class EndUserPackProcessor implements IPackProcessor {

	public EndUserPackProcessor() {
	}

	@Override
	public boolean process(Pack pack) {
		if (pack.getPackType() != 91)
			return false;
		EndUserCore.getInstance().add((EndUserPack) pack);
		return true;
	}

}
