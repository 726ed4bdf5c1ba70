package com.fenrorex.intercom.entity;

/** Request body for the offline messages. */
public class TeamICMReqMessage {
    /**
     * Offline messages are fetched per device. There is no channel field.
     */
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
