package com.fenrorex.intercom.entity;

/** Identifies a sent message: its channel and unique id. */
public class TeamMessageTags {
    private String gid;
    /**
     * Matches uniqueId of TeamICMMessage. Together with gid it identifies the message.
     */
    private String uniqueId;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
