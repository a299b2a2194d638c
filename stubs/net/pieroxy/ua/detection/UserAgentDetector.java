package net.pieroxy.ua.detection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pieroxy.ua.detection.Browser.Family;
import net.pieroxy.ua.detection.Browser.Vendor;

/**
 * Stands in for the detector of net.pieroxy.ua.detection, a user-agent parsing library that no
 * package registry serves. It tells the common browsers apart by the tokens of the agent string.
 */
public class UserAgentDetector {

	/**
	 * Tried in order, first match wins: an agent string also names the browsers it is built on
	 * (Edge, Opera, Samsung and Whale say Chrome; Chrome says Safari), so the narrower token comes
	 * first. The version is the first group that matched.
	 */
	private static final Object[][] RULES = {
		{ "Edg(?:e|A|iOS)?/([\\d.]+)", Vendor.MICROSOFT, Family.EDGE },
		{ "(?:OPR|OPiOS)/([\\d.]+)", Vendor.OPERA, Family.OPERA },
		{ "Opera.*Version/([\\d.]+)|Opera[/ ]([\\d.]+)", Vendor.OPERA, Family.OPERA },
		{ "SamsungBrowser/([\\d.]+)", Vendor.SAMSUNG, Family.SAMSUNG_INTERNET },
		{ "Whale/([\\d.]+)", Vendor.NAVER, Family.WHALE },
		{ "(?:Chrome|CriOS)/([\\d.]+)", Vendor.GOOGLE, Family.CHROME },
		{ "(?:Firefox|FxiOS)/([\\d.]+)", Vendor.MOZILLA, Family.FIREFOX },
		{ "MSIE ([\\d.]+)|Trident/.*rv:([\\d.]+)", Vendor.MICROSOFT, Family.IE },
		{ "Version/([\\d.]+).*Safari/", Vendor.APPLE, Family.SAFARI },
	};

	private static final Pattern[] PATTERNS = new Pattern[RULES.length];

	static {
		for (int i = 0; i < RULES.length; i++) {
			PATTERNS[i] = Pattern.compile((String) RULES[i][0]);
		}
	}

	public UserAgentDetectionResult parseUserAgent(String agent) {
		if (agent != null) {
			for (int i = 0; i < RULES.length; i++) {
				Matcher m = PATTERNS[i].matcher(agent);
				if (m.find()) {
					String version = m.group(1) != null ? m.group(1) : m.group(m.groupCount());
					return new UserAgentDetectionResult(new Browser((Vendor) RULES[i][1], (Family) RULES[i][2], version));
				}
			}
		}
		return new UserAgentDetectionResult(new Browser(Vendor.UNKNOWN, Family.UNKNOWN, ""));
	}
}
