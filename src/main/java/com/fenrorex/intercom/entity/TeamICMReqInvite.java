/*
 * Names the requesting device and the channel; the reply holding the code and its validity is read
 * as TeamCreateChannelResponse.
 */
package com.fenrorex.intercom.entity;

/** Request body for an invitation code. */
public class TeamICMReqInvite {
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
