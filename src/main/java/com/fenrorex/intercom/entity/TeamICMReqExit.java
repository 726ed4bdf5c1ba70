/*
 * Pairs the requesting device's id with the id of the channel to leave or dissolve; both are plain
 * strings and nothing here checks them.
 */
package com.fenrorex.intercom.entity;

/** Request body for leaving or dissolving a channel. */
public class TeamICMReqExit {
    private String deviceId;
    private String gid;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
