/*
 * Contract for writers that accept alert packs one at a time.
 */
package tuna.server.db.elastic;

import scouter.lang.pack.AlertPack;

public interface IAlertWR {
    public void add(AlertPack p);
}
