/*
 * Carries the new channel name together with the requesting device's id and the channel's gid; all
 * three are plain strings and nothing here checks them.
 */
package com.fenrorex.intercom.entity;

/** Request body for renaming a channel. */
public class TeamICMReqGname {
    private String gname;
    private String deviceId;
    private String gid;

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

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
