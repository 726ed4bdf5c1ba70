/*
 * Carries only a device id and a mute int, with no channel id, unlike TeamICMReqSetChannelCfg,
 * which names a gid.
 */
package com.fenrorex.intercom.entity;

/** Request body for the global mute switch. */
public class TeamICMReqGlobalMute {
    private String deviceId;
    private int mute;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }
}
