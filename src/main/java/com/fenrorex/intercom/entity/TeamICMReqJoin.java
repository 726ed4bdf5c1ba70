/*
 * One class serves both create and join; which of gname and invitationCode a caller fills is up to
 * the caller, since nothing here checks either. Replies are read as TeamCreateChannelResponse.
 */
package com.fenrorex.intercom.entity;

/** Request body for creating or joining a channel. */
public class TeamICMReqJoin {
    private String deviceId;
    private String gname;
    private String invitationCode;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }
}
