/*
 * Names a channel and a device together with the quick setting as an int, the form used in the
 * request body and the reply; TeamICMChannel keeps a boolean quick field instead.
 */
package com.fenrorex.intercom.entity;

/** Quick-channel setting of a channel (request body and reply). */
public class TeamICMReqChannelQuick {
    private String gid;
    private int isquick;
    private String deviceId;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public int getIsquick() {
        return isquick;
    }

    public void setIsquick(int isquick) {
        this.isquick = isquick;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
