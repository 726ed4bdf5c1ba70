package com.fenrorex.intercom.entity;

/** Channel reply carrying only the channel id. */
public class TeamICMChannelResponse {
    /**
     * Stays null when the reply carries no gid.
     */
    private String gid;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
