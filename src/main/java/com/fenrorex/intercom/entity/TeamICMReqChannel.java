package com.fenrorex.intercom.entity;

/** Request body for the channel list. */
public class TeamICMReqChannel {
    /**
     * The device whose channels are listed. It is the only field of the body.
     */
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
