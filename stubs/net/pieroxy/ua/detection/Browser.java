package net.pieroxy.ua.detection;

/**
 * Stands in for the browser description of net.pieroxy.ua.detection, a user-agent parsing library
 * that no package registry serves: who makes the browser, which browser it is and its version.
 */
public class Browser {

	public enum Vendor {
		GOOGLE, MOZILLA, MICROSOFT, APPLE, OPERA, SAMSUNG, NAVER, UNKNOWN
	}

	public enum Family {
		CHROME, FIREFOX, EDGE, IE, SAFARI, OPERA, SAMSUNG_INTERNET, WHALE, UNKNOWN
	}

	private final Vendor vendor;
	private final Family family;
	private final String version;

	public Browser(Vendor vendor, Family family, String version) {
		this.vendor = vendor;
		this.family = family;
		this.version = version;
	}

	public Vendor getVendor() {
		return vendor;
	}

	public Family getFamily() {
		return family;
	}

	public String getVersion() {
		return version;
	}
}
