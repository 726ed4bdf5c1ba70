/*
 * Carries one intercom chat message through the push, storage and list layers as plain fields with
 * getters and setters and no logic of its own. The two transient flags are skipped by Java
 * serialization and, by default, by JSON libraries such as Gson, so a message rebuilt from a body
 * starts with playing and translating false. ICMPlayer sets playing true while the message sounds
 * and back to false when it ends.
 */
package com.fenrorex.intercom.entity;

/**
 * Intercom chat message (push body, stored row and list item). msgType: 0 sent, 1 received, 2 time row.
 * audioType: 0 original recording, 1 translated audio. playing and translating are runtime state only:
 * they are neither stored nor sent.
 */
public class TeamICMMessage {
    /**
     * Boxed Long so a message not yet stored can have a null id, unlike the primitive fields,
     * which default to 0.
     */
    private Long id;
    /**
     * ICMPlayer uses this value as the session id of the audio it writes to the player.
     */
    private int mid;
    private String gid;
    private String uniqueId;
    private String deviceId;
    private String serialNumber;
    private String source;
    private String target;
    private int sourceLang;
    private int targetLang;
    private long sendTime;
    private int duration;
    /**
     * ICMPlayer reads this file first; for audioType 1 it never falls back to audioUrl, and for
     * other types it downloads only when the path is empty or the file is missing.
     */
    private String filePath;
    /**
     * Downloaded by ICMPlayer only when no local file is used; when this is empty too, the message
     * is logged and skipped.
     */
    private String audioUrl;
    private int audioType;
    private int msgType;
    /**
     * transient: it reflects only the current process's playback and is lost on serialization.
     */
    private transient boolean playing;
    private transient boolean translating;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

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

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getSourceLang() {
        return sourceLang;
    }

    public void setSourceLang(int sourceLang) {
        this.sourceLang = sourceLang;
    }

    public int getTargetLang() {
        return targetLang;
    }

    public void setTargetLang(int targetLang) {
        this.targetLang = targetLang;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public int getAudioType() {
        return audioType;
    }

    public void setAudioType(int audioType) {
        this.audioType = audioType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isTranslating() {
        return translating;
    }

    public void setTranslating(boolean translating) {
        this.translating = translating;
    }
}
