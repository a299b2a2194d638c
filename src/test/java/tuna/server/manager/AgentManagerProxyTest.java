/*
 * Agent 7301 is registered live and stored in today's object index, then listed and removed
 * through AgentManagerProxy. Removal must reach both the collector's agent table and the index.
 * The unknown hash 7399 only checks that missing objects are left out of the list. Last,
 * ConfigureT2's key info must list api_http_port at 6190 as both its value and its default.
 */
package tuna.server.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

import scouter.lang.value.ListValue;
import scouter.lang.value.MapValue;
import scouter.server.core.AgentManager;
import scouter.util.DateTimeUtil;

import tuna.server.ConfigureT2;
import tuna.server.TestSettings;
import tuna.server.db.elastic.EsDocs;
import tuna.server.db.elastic.ObjectESWR;
import tuna.server.http.ApiClient;

/**
 * Object upkeep on the collector's live objects and the object index, and the extension's
 * settings listed with their defaults.
 */
public class AgentManagerProxyTest {

	@Test
	public void objectsAreListedAndRemovedAndSettingsListed() throws Exception {
		// Starts the API once, which also configures the settings.
		ApiClient.start();
		ObjectESWR.getInstance().addObject(ApiClient.agent(7301, "tomcat"));
		String index = "object-info-" + DateTimeUtil.yyyymmdd_utc(System.currentTimeMillis());
		assertEquals(1, EsDocs.await(index, QueryBuilders.termQuery("objectId", 7301), 1).length);

		AgentManagerProxy proxy = AgentManagerProxy.getInstance();
		assertEquals(7301, proxy.getObjectList(Arrays.asList(7301, 7399)).get(0).objHash);
		// 7399 was never registered, so only 7301 is listed.
		assertEquals(1, proxy.getObjectList(Arrays.asList(7301, 7399)).size());
		proxy.removeObject(Arrays.asList(7301));
		assertNull(AgentManager.getAgent(7301));
		// The index document goes away later than the agent, so the test polls for it.
		assertTrue(TestSettings.waitFor(() -> EsDocs.find(index, QueryBuilders.termQuery("objectId", 7301)).length == 0));

		MapValue info = ConfigureT2.getInstance().getKeyValueInfo();
		ListValue keys = info.getList("key");
		int i = 0;
		// Linear scan for the key's position, which then indexes the value and default lists.
		while (!"api_http_port".equals(keys.getString(i))) {
			i++;
		}
		assertEquals(Arrays.asList(6190L, 6190L), Arrays.asList(info.getList("value").getLong(i), info.getList("default").getLong(i)));
		// Each key has one default.
		assertEquals(keys.size(), info.getList("default").size());
	}
}
