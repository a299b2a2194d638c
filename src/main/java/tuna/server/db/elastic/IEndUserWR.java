/*
 * Contract for storing an end-user pack together with its time, site, hashes and bytes.
 */
package tuna.server.db.elastic;

import scouter.lang.pack.EndUserPack;

public interface IEndUserWR {
    void add(long time, String siteId, int sessionHash, int visitHash, int userHash, byte[] bytes, EndUserPack endUserPack);
}
