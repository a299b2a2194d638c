/*
 * Contract for writers that accept performance-counter packs one at a time.
 */
package tuna.server.db.elastic;

import scouter.lang.pack.PerfCounterPack;

public interface ICounterWR {
    public abstract void add(PerfCounterPack p) ;
}
