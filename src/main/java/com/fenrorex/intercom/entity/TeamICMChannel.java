/*
 * Describes one intercom channel with its per-device settings (mute, language, quick flag, own
 * nickname) and its last invitation code, and carries it across Android components as a
 * Parcelable. The Parcel constructor reads the twelve fields in the same order writeToParcel
 * writes them, and CREATOR is what the platform calls to rebuild an instance. A new field must be
 * added to both the write and the read at the same position, or every value after it is read from
 * the wrong bytes.
 */
package com.fenrorex.intercom.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Intercom channel (team) as stored locally and sent by the server's channel list (parsed by fastjson).
 * type 1 is a private channel; mute 0 means audio on; timestamp is the local last-change time.
 */
public class TeamICMChannel implements Parcelable {
    private String gid;
    private String gname;
    private int languageId;
    private int mute;
    private int type;
    private String meNickname;
    private String serialNumber;
    /**
     * Kept as a boolean here, while TeamICMReqChannelQuick carries a quick value as the int
     * isquick.
     */
    private boolean quick;
    private long timestamp;
    private int count;
    /** The team's last invitation code, issued at timestamp, and its validity in seconds. */
    private String invitationCode;
    private int validity;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMeNickname() {
        return meNickname;
    }

    public void setMeNickname(String meNickname) {
        this.meNickname = meNickname;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isQuick() {
        return quick;
    }

    public void setQuick(boolean quick) {
        this.quick = quick;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public TeamICMChannel() {
    }

    /**
     * Must read in exactly the write order: a field read here but not written there would shift
     * every later read, so timestamp would be taken from the bytes written for quick.
     */
    protected TeamICMChannel(Parcel in) {
        gid = in.readString();
        gname = in.readString();
        languageId = in.readInt();
        mute = in.readInt();
        type = in.readInt();
        meNickname = in.readString();
        serialNumber = in.readString();
        // Any nonzero int reads back as true, matching the 1 that writeToParcel writes for true; 0
        // gives false.
        quick = in.readInt() != 0;
        timestamp = in.readLong();
        count = in.readInt();
        invitationCode = in.readString();
        validity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gid);
        dest.writeString(gname);
        dest.writeInt(languageId);
        dest.writeInt(mute);
        dest.writeInt(type);
        dest.writeString(meNickname);
        dest.writeString(serialNumber);
        // Encoded as an int, 1 or 0, and decoded by the nonzero test in the Parcel constructor.
        dest.writeInt(quick ? 1 : 0);
        dest.writeLong(timestamp);
        dest.writeInt(count);
        dest.writeString(invitationCode);
        dest.writeInt(validity);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    public static final Creator<TeamICMChannel> CREATOR = new Creator<TeamICMChannel>() {
        @Override
        public TeamICMChannel createFromParcel(Parcel in) {
            return new TeamICMChannel(in);
        }

        @Override
        public TeamICMChannel[] newArray(int size) {
            return new TeamICMChannel[size];
        }
    };
}
