/*
 * Holds the requesting device id, a serial number and a friend device id as plain strings with no
 * checks; per the class comment, friendDeviceId is what points the request at a friend rather than
 * at this device.
 */
package com.fenrorex.intercom.entity;

/** Request body for setting this device's (or a friend's) name. */
public class TeamICMReqNickname {
    private String deviceId;
    private String serialNumber;
    private String friendDeviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFriendDeviceId() {
        return friendDeviceId;
    }

    public void setFriendDeviceId(String friendDeviceId) {
        this.friendDeviceId = friendDeviceId;
    }
}
