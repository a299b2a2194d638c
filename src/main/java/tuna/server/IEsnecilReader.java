/*
 * Gives callers access to the current license details as a MapValue.
 */
package tuna.server;

import scouter.lang.value.MapValue;

public interface IEsnecilReader {
	MapValue getLicenseInfo();
}
