package net.pieroxy.ua.detection;

/**
 * Stands in for the parse result of net.pieroxy.ua.detection, a user-agent parsing library that
 * no package registry serves. Only the browser is told.
 */
public class UserAgentDetectionResult {

	private final Browser browser;

	public UserAgentDetectionResult(Browser browser) {
		this.browser = browser;
	}

	public Browser getBrowser() {
		return browser;
	}
}
