/*
 * Holds the fields of a create, join or invite reply and carries them between Android components
 * as a Parcelable. The Parcel constructor reads the six fields in exactly the order writeToParcel
 * writes them, and CREATOR is what the platform calls to rebuild an instance, so a new or
 * reordered field must change both methods together.
 */
package com.fenrorex.intercom.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply to create, join and invite (parsed by Gson). validity is in seconds; timestamp is the absolute
 * expiry time of the invitation code in ms, set on the client.
 */
public class TeamCreateChannelResponse implements Parcelable {
    private String invitationCode;
    /**
     * Seconds, unlike timestamp which is in milliseconds: a validity of 600 stands for 600 000 ms.
     */
    private int validity;
    private long timestamp;
    private String gname;
    private String gid;
    private int languageId;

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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    /**
     * No-argument constructor, which Gson uses when present before filling the fields from the
     * reply.
     */
    public TeamCreateChannelResponse() {
    }

    /**
     * Reads must mirror writeToParcel field for field; reading the long before the int would shift
     * every later value and corrupt gname and gid.
     */
    protected TeamCreateChannelResponse(Parcel in) {
        invitationCode = in.readString();
        validity = in.readInt();
        timestamp = in.readLong();
        gname = in.readString();
        gid = in.readString();
        languageId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invitationCode);
        dest.writeInt(validity);
        dest.writeLong(timestamp);
        dest.writeString(gname);
        dest.writeString(gid);
        dest.writeInt(languageId);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    public static final Creator<TeamCreateChannelResponse> CREATOR = new Creator<TeamCreateChannelResponse>() {
        @Override
        public TeamCreateChannelResponse createFromParcel(Parcel in) {
            return new TeamCreateChannelResponse(in);
        }

        @Override
        public TeamCreateChannelResponse[] newArray(int size) {
            return new TeamCreateChannelResponse[size];
        }
    };
}
