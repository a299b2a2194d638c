/*
 * Contract for adding object packs and removing objects by hash.
 */
package tuna.server.db.elastic;

import scouter.lang.pack.ObjectPack;

public interface IObjectWR {
    public void add(ObjectPack p);

    public void remove(int objHash);
}
