package scouter.server.http.model;

import java.util.Map;

/**
 * One request object of an API body, as Jackson maps it: the request type code, the objects, the
 * counters and their time type, the systems and the free parameters the processors read.
 */
public class ApiRequestVo {
    private String reqType;
    private int[] objHash;
    private String[] counter;
    private byte timeType;
    private String[] system;
    private Map<String, Object> param;

    public String getReqType() {
        return reqType;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public int[] getObjHash() {
        return objHash;
    }

    public void setObjHash(int[] objHash) {
        this.objHash = objHash;
    }

    public String[] getCounter() {
        return counter;
    }

    public void setCounter(String[] counter) {
        this.counter = counter;
    }

    public byte getTimeType() {
        return timeType;
    }

    public void setTimeType(byte timeType) {
        this.timeType = timeType;
    }

    public String[] getSystem() {
        return system;
    }

    public void setSystem(String[] system) {
        this.system = system;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
