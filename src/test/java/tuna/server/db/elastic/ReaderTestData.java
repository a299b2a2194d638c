package tuna.server.db.elastic;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import scouter.lang.pack.TextPack;
import scouter.util.HashUtil;
import tuna.server.TestSettings;
import tuna.server.db.elastic.common.ElasticCommonDao;

/**
 * Stores the readers' test data through the writers and waits until it can be searched.
 */
public class ReaderTestData {

	/** Waits until n documents of the index have field = value. */
	public static void await(final String index, final String field, final Object value, final int n) throws Exception {
		final Map<String, Object> param = new HashMap<String, Object>();
		param.put(field, value);
		assertTrue(index + " " + field + "=" + value, TestSettings.waitFor(() -> {
			try {
				return new ElasticCommonDao().retrieveCount(index, param) == n;
			} catch (Exception e) {
				return false; // not created yet
			}
		}));
	}

	/** Stores the texts through TextESWR; the readers look them up in the index. */
	public static void texts(String div, String... texts) throws Exception {
		for (String text : texts) {
			TextESWR.getInstance().add(null, div, HashUtil.hash(text), text, new TextPack(div, HashUtil.hash(text), text));
		}
		for (String text : texts) {
			await("text-info", "hash", HashUtil.hash(text), 1);
		}
	}
}
