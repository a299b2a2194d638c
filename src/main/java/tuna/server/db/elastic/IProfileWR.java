/*
 * Contract for storing a profile pack by time, transaction id and bytes.
 */
package tuna.server.db.elastic;

import scouter.lang.pack.XLogProfilePack;

public interface IProfileWR {
    public void add(long time, long txid, byte[] bytes, XLogProfilePack xlogProfile) ;
}
