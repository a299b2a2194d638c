package tuna.server.pack.ext;

import scouter.lang.pack.EndUserPack;
import scouter.lang.pack.EndUserProfile;
import scouter.lang.pack.ErrorLogPack;
import scouter.lang.pack.Pack;
import scouter.lang.pack.PackEnum;
import scouter.lang.pack.SlowQueryPack;
import scouter.lang.pack.SlowQueryPack2;
import scouter.lang.pack.WebPack;

/**
 * The pack types that upstream's PackEnum does not know. Registered with PackEnum.registPackEnum,
 * so the collector decodes them and hands them to PackExtProcessChain.
 */
public class ExtPackEnum extends PackEnum {

	@Override
	public Pack createExt(byte p) {
		switch (p) {
		case 90:
			return new WebPack();
		case 91:
			return new EndUserPack();
		case 92:
			return new EndUserProfile();
		case 110:
			return new SlowQueryPack();
		case 111:
			return new ErrorLogPack();
		case 112:
			return new SlowQueryPack2();
		default:
			return null;
		}
	}
}
