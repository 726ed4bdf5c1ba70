/*
 * Pairs the requesting device's id with the friend's device id, the two ends of the private
 * channel; neither field is checked here.
 */
package com.fenrorex.intercom.entity;

/** Request body for a private channel with a friend. */
public class TeamICMReqPrivateChannel {
    private String deviceId;
    private String friendDeviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFriendDeviceId() {
        return friendDeviceId;
    }

    public void setFriendDeviceId(String friendDeviceId) {
        this.friendDeviceId = friendDeviceId;
    }
}
