/*
 * Sends one device's settings for one channel: mute and languageId are scoped by both gid and
 * deviceId, so each device can keep its own values for the same channel. mute follows
 * TeamICMChannel's rule that 0 means audio on.
 */
package com.fenrorex.intercom.entity;

/** Request body for the per-device channel settings. */
public class TeamICMReqSetChannelCfg {
    private int mute;
    private int languageId;
    private String gid;
    private String deviceId;

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
