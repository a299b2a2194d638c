package scouter.server.geoip2;

/**
 * Dotted IPv4 text to and from its unsigned 32-bit value, so custom ranges can be compared as
 * numbers. A text that is not four dotted numbers of 0 to 255 throws.
 */
public class IPUtil {

	public static long Ip4ToLong(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + ip);
		}
		long value = 0;
		for (String part : parts) {
			int b = Integer.parseInt(part);
			if (b < 0 || b > 255) {
				throw new IllegalArgumentException("not an IPv4 address: " + ip);
			}
			value = (value << 8) | b;
		}
		return value;
	}

	public static String LongToIp4(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
