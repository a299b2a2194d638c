package tuna.server.counter.heatmap;

/**
 * Sizes shared by the metering and writer code; bucket arrays always have HEATMAP_BUCKET_SIZE
 * slots.
 */
public class HeatMapConstants {

    /**
     *  about time domain
     */

    // max heatmap bucket size
    public static final int HEATMAP_BUCKET_SIZE = 300;

    // elapsed width of one bucket by msec
    public static final int HEATMAP_ELAPSED_INTERVAL = 200;

    // time interval by second
    public static final int HEATMAP_TIME_INTERVAL = 5;

    //max time  by msec
    public static final int HEATMAP_ELAPSED_MAX = 10000;

    // elapsed count
    public static final int HEATMAP_ELAPSED_COUNT = 50;
}
