/*
 * Mutable holder for one speech-synthesis request: the text, its language, a session id, a
 * destination audio path and a mode for speaking, synthesising or both.
 */
package com.fenrorex.team.entity;

import com.fenrorex.universal.entity.language.Language;

public class SynthRequestEntity {

    /**
     * Chooses whether a request is only spoken, only synthesised to a file, or both.
     */
    public enum Synthesis_Type {
        MSG_SPEAK_ONLY, MSG_SYNTHESIS_ONLY, MSG_SPEAK_SYNTHESIS
    }

    private Synthesis_Type type;

    private String dstFilePath;
    private String value;
    private Language language;
    /**
     * Tags the request so that asynchronous start, finish and audio callbacks can be matched back
     * to it.
     */
    private int sessionId;

    public Synthesis_Type getType() {
        return type;
    }

    public void setType(Synthesis_Type type) {
        this.type = type;
    }

    public String getDstFilePath() {
        return dstFilePath;
    }

    public void setDstFilePath(String dstFilePath) {
        this.dstFilePath = dstFilePath;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
