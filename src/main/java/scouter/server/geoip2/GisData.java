/*
 * Holds one custom geolocation row, an IPv4 range stored as two longs with country, city and
 * coordinates, and prints it back in dotted form for logs.
 */
package scouter.server.geoip2;

public class GisData {
	// 1.0.0.0,1.0.0.255,AU,"Australia / Sydney",-33.859400,151.200600,1
	public long startIp;
	public long endIp;
	public String CountryCode;
	public String CityCode;
	public double latitude;
	public double longitude;
	
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("start ip:");
		sb.append(IPUtil.LongToIp4(startIp));
		sb.append("end ip:");
		sb.append(IPUtil.LongToIp4(endIp));
		sb.append(" Country:");
		sb.append(CountryCode);
		sb.append(" City:");
		sb.append(CityCode);
		sb.append(" Latitude:");
		sb.append(latitude);
		sb.append(" Longitude:");
		sb.append(longitude);
		return sb.toString();
	}
}
