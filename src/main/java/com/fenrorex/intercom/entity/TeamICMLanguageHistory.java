package com.fenrorex.intercom.entity;

/** A language chosen for the channel, with the time it was chosen. */
public class TeamICMLanguageHistory {
    private int langId;
    /**
     * Time the language was chosen. It is 0 when never set, which orders before any real time.
     */
    private long time;

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
