/*
 * Holds a channel in the older reply format: id, name, count, language and mute only, without the
 * type, quick flag, nickname, serial number or invitation fields that TeamICMChannel carries.
 * Fields missing from a reply keep their Java defaults, null for strings and 0 for ints.
 */
package com.fenrorex.intercom.entity;

/** Channel in the server's old format, parsed by Gson. */
public class TeamICMOldChannel {
    private String gid;
    private String gname;
    private int count;
    private int languageId;
    private int mute;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }
}
