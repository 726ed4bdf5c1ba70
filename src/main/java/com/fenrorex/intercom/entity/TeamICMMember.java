/*
 * Holds one member of a channel as read from the member list reply: the device id, its display
 * name and the leader flag.
 */
package com.fenrorex.intercom.entity;

/** Member of a channel, parsed by Gson from the member list reply. */
public class TeamICMMember {
    private String deviceId;
    private String nickname;
    /**
     * Stays false when the reply omits it, since the field keeps its Java default.
     */
    private boolean leader;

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

    public boolean isLeader() {
        return leader;
    }

    public void setLeader(boolean leader) {
        this.leader = leader;
    }
}
