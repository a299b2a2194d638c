/*
 * One test runs create, read, update and delete on the system-object index through
 * ElasticCommonDao, each step checked by the query after it. Document ids follow
 * "systemId:objectId".
 */
package tuna.server.db.elastic.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import tuna.server.TestSettings;

/**
 * Create, read, update and delete of documents, here system-object documents (systemId,
 * objectId) as ObjectESWR stores them.
 */
public class ElasticCommonDaoTest {
	private static final String INDEX = "system-object";

	@BeforeClass
	public static void startEs() throws Exception {
		TestSettings.configure();
	}

	/**
	 * Builds a map from alternating keys and values; an odd count of arguments throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void crud() throws Exception {
		ElasticCommonDao dao = new ElasticCommonDao();
		dao.createOne(INDEX, "DaoTest:1", map("systemId", "DaoTest", "objectId", 1, "createdBy", "admin"));
		dao.createOne(INDEX, "DaoTest:2", map("systemId", "DaoTest", "objectId", 2, "createdBy", "admin"));
		dao.createOne(INDEX, "DaoTest2:3", map("systemId", "DaoTest2", "objectId", 3, "createdBy", "admin"));

		assertEquals(2, dao.retrieveCount(INDEX, map("systemId", "DaoTest")));
		// An array value matches any of its entries, so all three documents match; only objectId
		// is returned, in order 1, 2, 3.
		List<Map<String, Object>> list = dao.retrieveList(INDEX, map("systemId", new String[] { "DaoTest", "DaoTest2" }),
				Arrays.asList("objectId"), new String[] { "objectId" });
		assertEquals(Arrays.asList(map("objectId", 1), map("objectId", 2), map("objectId", 3)), list);
		// With null for the fields, the whole document is returned.
		assertEquals("DaoTest2", dao.retrieveOne(INDEX, map("objectId", 3), null).get("systemId"));

		dao.updateById(INDEX, "DaoTest:1", map("createdBy", "ops"));
		assertEquals("ops", dao.retrieveOne(INDEX, map("objectId", 1), new String[] { "createdBy" }).get("createdBy"));
		// Updates by query: both DaoTest documents get "team".
		dao.update(INDEX, map("systemId", "DaoTest"), map("createdBy", "team"));
		assertEquals(2, dao.retrieveCount(INDEX, map("systemId", "DaoTest", "createdBy", "team")));

		dao.deleteById(INDEX, "DaoTest2:3");
		// A query that matches nothing gives null.
		assertNull(dao.retrieveOne(INDEX, map("objectId", 3), null));
		// Both conditions must hold, so only objectId 2 goes and DaoTest keeps one document.
		dao.delete(INDEX, map("systemId", "DaoTest", "objectId", 2));
		assertEquals(1, dao.retrieveCount(INDEX, map("systemId", "DaoTest")));
	}
}
