/*
 * Holds one node's heartbeat state as plain getters and setters over a name and two int counters.
 * Two int status codes sit beside them, 0 for OK and 1 for failed.
 */
package com.ca.arcserve.linuximaging.webservice.service.internal;

public class HeartBeatNodeStatus {
    public static final int NODE_STATUS_OK = 0;
    public static final int NODE_STATUS_FAILED = 1;
    private String nodeName;
    private int failedTime;
    private int failedTimeSetting;
    
    public String getNodeName() {
        return nodeName;
    }
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
    public int getFailedTime() {
        return failedTime;
    }
    public void setFailedTime(int failedTime) {
        this.failedTime = failedTime;
    }
    public int getFailedTimeSetting() {
        return failedTimeSetting;
    }
    public void setFailedTimeSetting(int failedTimeSetting) {
        this.failedTimeSetting = failedTimeSetting;
    }
    
}
