/*
 * Shared names for the HTTP API layer: reqType code groups, aggregate labels, JSON field and index
 * names, and family codes.
 */
package scouter.server.http.model;

public class ApiServerConstants {
    /**
     * Request-type codes grouped by aggregate kind. PERCENT_LIST is empty, so a membership test
     * against it is always false.
     */
    public static final String[] AVG_LIST = new String[] {"A01", "A07", "A17", "E03", "E04", "E05", "E08", "E09"};
    public static final String[] SUM_LIST = new String[] {"A04", "A05"};
    public static final String[] PERCENT_LIST = new String[]{};
    public static final String AVG = "AVG";
    public static final String SUM = "SUM";
    public static final String OBJECT_ID = "objectId";
    public static final String SYSTEM_ID = "systemId";
    public static final String INDEX_SYSTEM_OBJECT = "system-object";
    public static final String INDEX_OBJECT_INFO_ = "object-info-";
    public static final String FAMILY = "family";
    /**
     * The four family numbers are distinct. Only three have a matching name string below, and
     * there is none for database.
     */
    public static final int FAMILY_JAVAEE = 1;
    public static final int FAMILY_HOST = 2;
    public static final int FAMILY_ENDUSER = 3;
    public static final int FAMILY_DATABASE = 4;
    public static final String ENDUSER = "enduser";
    public static final String HOST = "host";
    public static final String JAVAEE = "javaee";    
}
