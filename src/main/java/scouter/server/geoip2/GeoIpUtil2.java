/*
 * Lazily creates one MaxMind GeoIP2 city DatabaseReader from the configured file, with a
 * concurrent-map cache, and resolves address strings to city data.
 */
package scouter.server.geoip2;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.net.InetAddress;

import tuna.server.ConfigureT2;

public class GeoIpUtil2 {
	private static GeoIpUtil2 inst;
	private ConfigureT2 conf = ConfigureT2.getInstance();
	  DatabaseReader reader;
	public synchronized static GeoIpUtil2 getInstance() {
		if (inst == null) {
			inst = new GeoIpUtil2();
		}
		return inst;
	}
	
    	/**
    	 * If the file cannot be opened, the error is swallowed and reader stays null, so every
    	 * later getCityInfo call returns null.
    	 */
    	public GeoIpUtil2()  {
		File database = new File(conf.geoip2_data_city_file);
		try {
			reader = new DatabaseReader.Builder(database).withCache(new CHMCache()).build();
			reader.getMetadata();
		} catch (Exception e) {}
    }
	public CityResponse getCityInfo(String ipaddr) {
		try {
			// getByName accepts a hostname as well as a literal address, and a hostname triggers a
			// DNS lookup.
			InetAddress ipAddress = InetAddress.getByName(ipaddr);

			return reader.city(ipAddress);
		} catch (Exception ex){
			return null;
		}
	}
}
