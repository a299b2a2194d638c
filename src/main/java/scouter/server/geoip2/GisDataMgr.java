/*
 * Keeps a custom IPv4-range-to-location table loaded from a text file by a daemon thread that
 * getInstance starts on first use. Rows are kept in a TreeMap keyed by range start.
 * getCustomCityInfo finds the row whose range contains an address and returns an "etc" placeholder
 * when none does.
 */
package scouter.server.geoip2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import scouter.server.Logger;
import scouter.util.ThreadUtil;

import tuna.server.ConfigureT2;

public class GisDataMgr extends Thread {

	static GisDataMgr inst = null;
	private volatile TreeMap<Long, GisData> gisMap;
	private boolean running = true;
	private ConfigureT2 config;
	public synchronized static final GisDataMgr getInstance() {
		if (inst == null) {
			inst = new GisDataMgr();
			inst.setDaemon(true);
			inst.setName(ThreadUtil.getName(inst));
			inst.start();
		}
		return inst;
	}
	public GisDataMgr() {
		gisMap = new TreeMap<Long,GisData>();
		config=ConfigureT2.getInstance();
	}
	private void loadData() {
		String dataPath = ConfigureT2.getInstance().geoip_custome_city_file;
		// Reloads every 10 seconds into a new map that then replaces the one readers see, so
		// changed and removed ranges take effect.
		TreeMap<Long, GisData> map = new TreeMap<Long, GisData>();
		// If the file is missing or unreadable, the exception is swallowed and the previous map
		// stays in use, empty until a load succeeds.
		try(BufferedReader br = new BufferedReader(new FileReader(dataPath));){
			String line;
			while ((line = br.readLine()) != null) {
				if(line.startsWith("#")){
					continue;
				}
				// Plain comma split: quote characters, as in the sample city field, remain in
				// CityCode.
				String data[] = line.split(",");
				if(data.length < 6){
					Logger.println("Invalid custom gis data format.");
					continue;
				}
				try {
					GisData d = new GisData();
					// A bad address skips the row; a row repeating an earlier start IP replaces it
					// without growing the map.
					d.startIp=IPUtil.Ip4ToLong(data[0]);
					d.endIp=IPUtil.Ip4ToLong(data[1]);
					d.CountryCode = data[2];
					d.CityCode = data[3];
					try {
						d.latitude = Double.parseDouble(data[4]);
						// Unparsable coordinates leave 0.0, and the row is still kept.
						d.longitude = Double.parseDouble(data[5]);
					} catch (Exception ex2) {
						
					}
					// Once the map reaches the limit, the file's later start IPs are dropped.
					if (map.size()<config.geoip_custome_max_count)map.put(d.startIp,d);
				} catch (Exception ex2) {
				}
			}
			gisMap = map;
		}catch(Exception ex){}
	}
	
	/**
	 * Scans entries in ascending start order and returns the first whose start-to-end range holds
	 * the address, so overlapping ranges resolve to the lowest start. An unparsable address
	 * returns null.
	 */
	public GisData getCustomCityInfo(String ipaddr) {
		try {
			long ipLong = IPUtil.Ip4ToLong(ipaddr);
			Iterator<Map.Entry<Long, GisData>> it = gisMap.entrySet().iterator();
			while (it.hasNext()) {

				Map.Entry<Long, GisData> entry = it.next();
				
				long startIp=entry.getKey();
				GisData gdata=entry.getValue();

				if(ipLong >= startIp && ipLong <= gdata.endIp) {
					return gdata;
				}
			}
			GisData unknown=new GisData();
			unknown.CityCode="etc";
			unknown.CountryCode="etc";
			unknown.longitude=0.0;
			unknown.latitude=0.0;
			return unknown;
		} catch (Exception ex){
			return null;
		}
	}
	public void run() {
		while (running) {
			loadData();
			ThreadUtil.sleep(10000);
		}

	}
	/**
	 * Returns the live map; reloads replace the field with a new map rather than changing this
	 * one.
	 */
	public TreeMap<Long, GisData> getMapData(){
		return gisMap;
	}
	public static void main(String[] args) throws InterruptedException {
		GisDataMgr.getInstance();
	}

}
