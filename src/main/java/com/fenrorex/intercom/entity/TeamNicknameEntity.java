/*
 * One row of the nickname table: TeamNicknameDB reads both columns into it and writes it back with
 * replace on conflict, so each device id keeps a single name.
 */
package com.fenrorex.intercom.entity;

/** Stored name of a device. */
public class TeamNicknameEntity {
    private String deviceId;
    private String nickname;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
