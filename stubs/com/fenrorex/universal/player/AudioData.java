// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.player;

/** A block of audio for PCMPlayer. */
public class AudioData {
    private final int type;
    private final byte[] data;
    private int session;

    public AudioData(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }
}
