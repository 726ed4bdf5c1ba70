package com.fenrorex.intercom.entity;

/**
 * One audio upload: the recording session and its local file. url starts as the local path and is
 * replaced by the uploaded url on success, so a failed upload still names the local file.
 */
public class TeamUploadBody {
    /**
     * Lets the callback tell which recording the result belongs to.
     */
    private final int session;
    private final String audioPath;
    /**
     * If url still equals audioPath after the callback, no uploaded url was stored.
     */
    private String url;

    public TeamUploadBody(int session, String audioPath) {
        this.session = session;
        this.audioPath = audioPath;
        this.url = audioPath;
    }

    public int getSession() {
        return session;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
