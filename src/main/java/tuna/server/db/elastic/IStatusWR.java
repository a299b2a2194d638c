/*
 * Contract for writers that accept status packs one at a time.
 */
package tuna.server.db.elastic;

import scouter.lang.pack.StatusPack;

public interface IStatusWR {
    public void add(StatusPack p) ;
}
