package tuna.server.text.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts fetched for one read, by division and hash.
 */
public class LocalTextCache {
	private Map<String, Map<Long, String>> cache = new HashMap<String, Map<Long, String>>();

	public void put(String div, long hash, String text) {
		Map<Long, String> m = cache.get(div);
		if (m == null) {
			m = new HashMap<Long, String>();
			cache.put(div, m);
		}
		m.put(hash, text);
	}

	/** The text, or null when it was not found. */
	public String get(String div, long hash) {
		Map<Long, String> m = cache.get(div);
		return m == null ? null : m.get(hash);
	}
}
