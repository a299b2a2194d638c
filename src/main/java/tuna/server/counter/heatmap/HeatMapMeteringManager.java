package tuna.server.counter.heatmap;

import java.util.HashMap;
import java.util.Map;

/**
 * One HeatMapMetering per spec key, created on first request; the callers only ever ask for
 * "server" and "e2e".
 */
public class HeatMapMeteringManager {

    private static Map<String, HeatMapMetering> instMap = new HashMap<String, HeatMapMetering>();

    public static HeatMapMetering getHeatMapMetering(String spec){

        // Check-then-put on a plain HashMap, so the instance is only unique when callers do not
        // race here.
        if (!instMap.containsKey(spec)) {
            instMap.put(spec, new HeatMapMetering());
        }

        return instMap.get(spec);
    }
}
