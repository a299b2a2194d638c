package tuna.server.db.elastic;

import scouter.lang.pack.WebPack;

/**
 * Writer contract for web packs by time and user.
 */
public interface IWebPackWR {
    void add(long time, String siteId, int userHash, byte[] bytes, WebPack webPack);
}
