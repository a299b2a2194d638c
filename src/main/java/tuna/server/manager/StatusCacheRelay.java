package tuna.server.manager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import scouter.lang.pack.StatusPack;
import scouter.server.Logger;
import scouter.server.core.CoreRun;
import scouter.server.core.cache.StatusCache;
import scouter.util.CacheTable;

import tuna.server.db.elastic.StatusESWR;

/**
 * Daemon thread that hands each status pack kept in upstream's StatusCache, once, to StatusESWR:
 * upstream hands status packs to no plugin.
 */
public class StatusCacheRelay extends Thread {

    private static StatusCacheRelay instance = null;

    private Map<StatusCache.StatusKey, StatusPack> handed = new HashMap<StatusCache.StatusKey, StatusPack>();

    public final static synchronized StatusCacheRelay getInstance() {
        if (instance == null) {
            instance = new StatusCacheRelay();
            instance.setDaemon(true);
            instance.setName("TunA-StatusCacheRelay");
            instance.start();
        }
        return instance;
    }

    public void run() {
        while (CoreRun.running()) {
            try {
                Enumeration<CacheTable.ENTRY<StatusCache.StatusKey, StatusPack>> en = StatusCache.cache().entries();
                while (en.hasMoreElements()) {
                    CacheTable.ENTRY<StatusCache.StatusKey, StatusPack> entry = en.nextElement();
                    // The cache keeps the latest pack of each object and key; a new pack is a new object.
                    if (handed.put(entry.getKey(), entry.getValue()) != entry.getValue()) {
                        StatusESWR.getInstance().add(entry.getValue());
                    }
                }
                Thread.sleep(1000);
            } catch (Exception ex) {
                Logger.println(ex);
            }
        }
    }
}
