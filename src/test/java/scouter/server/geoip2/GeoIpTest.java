/*
 * Checks the two city lookups in the geoip2 package. The first test builds a city database with
 * MmdbTestFile that holds a single network and points geoip2_data_city_file at it. It expects
 * GeoIpUtil2 to return that record for an address inside the /24, and null both outside it and
 * when the setting names a file that does not exist. The second test writes a comma-separated
 * range file and points geoip_custome_city_file at it. It then asks the GisDataMgr singleton for
 * addresses inside, at the end of and past that range.
 */
package scouter.server.geoip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.maxmind.geoip2.model.CityResponse;

import tuna.server.TestSettings;

public class GeoIpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cityFromTheDatabaseFileOrNull() throws Exception {
		Map<String, Object> country = new LinkedHashMap<>();
		country.put("iso_code", "KR");
		country.put("names", Collections.singletonMap("en", "South Korea"));
		Map<String, Object> location = new LinkedHashMap<>();
		location.put("latitude", 37.5665);
		location.put("longitude", 126.978);
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("city", Collections.singletonMap("names", Collections.singletonMap("en", "Seoul")));
		record.put("country", country);
		record.put("location", location);
		File db = MmdbTestFile.write(tmp.newFile("city.mmdb"), "198.51.100.0", 24, record);

		TestSettings.set("geoip2_data_city_file", db.getPath());
		GeoIpUtil2 geo = new GeoIpUtil2();
		CityResponse city = geo.getCityInfo("198.51.100.7");
		assertEquals("Seoul", city.getCity().getName());
		assertEquals("KR", city.getCountry().getIsoCode());
		assertEquals(126.978, city.getLocation().getLongitude(), 0.0001);
		assertNull(geo.getCityInfo("198.51.101.7"));

		// A fresh GeoIpUtil2 is built after the setting names a missing file, and the lookup must
		// give null rather than throw.
		TestSettings.set("geoip2_data_city_file", new File(tmp.getRoot(), "none.mmdb").getPath());
		assertNull(new GeoIpUtil2().getCityInfo("198.51.100.7"));
	}

	@Test
	public void customRangeFileGivesTheCity() throws Exception {
		File custom = tmp.newFile("custom_city.txt");
		Files.write(custom.toPath(), ("# start,end,country,city,latitude,longitude\n"
				+ "203.0.113.0,203.0.113.127,KR,Busan,35.1796,129.0756\n").getBytes());
		TestSettings.set("geoip_custome_city_file", custom.getPath());
		GisDataMgr gis = GisDataMgr.getInstance();
		// The new file may not be in effect as soon as the setting changes, so the lookup is
		// polled until it reports Busan.
		assertTrue(TestSettings.waitFor(() -> "Busan".equals(gis.getCustomCityInfo("203.0.113.9").CityCode)));
		GisData busan = gis.getCustomCityInfo("203.0.113.127");
		assertEquals("KR", busan.CountryCode);
		assertEquals(129.0756, busan.longitude, 0.0001);
		assertEquals("etc", gis.getCustomCityInfo("203.0.113.128").CityCode);
		assertNull(gis.getCustomCityInfo("not an address"));
	}
}
