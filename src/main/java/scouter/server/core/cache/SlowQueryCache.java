package scouter.server.core.cache;

/**
 * The latest slow queries (SlowQueryPack bytes) by object and query time, kept in a loop as
 * XLogCache keeps xlogs.
 */
public class SlowQueryCache {
	public static final XLogLoopCache<byte[]> cache = new XLogLoopCache<byte[]>(2000);

	public static void put(int objHash, int queryTime, byte[] value) {
		cache.put(objHash, queryTime, false, value);
	}
}
