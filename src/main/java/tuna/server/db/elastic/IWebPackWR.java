package tuna.server.db.elastic;

import scouter.lang.pack.WebPack;

/**
 * Writer contract for web packs by time and uuid.
 */
public interface IWebPackWR {
    void add(long time, String uuid, int elapsed, byte[] data, WebPack pack);
}
