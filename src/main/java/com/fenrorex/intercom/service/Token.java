package com.fenrorex.intercom.service;

import com.fenrorex.intercom.entity.TeamMessageTags;

/**
 * A pending push request for the timeout manager. Two tokens are equal when their commands are,
 * so a reply handler cancels its request with a new Token(command).
 */
public class Token {
    private final int command;
    private int session;
    private TeamMessageTags tags;
    /**
     * 10 000 ms unless setTimeoutMs changes it.
     */
    private int timeoutMs = 10 * 1000;

    public Token(int command) {
        this.command = command;
    }

    public Token(int command, int session) {
        this.command = command;
        this.session = session;
    }

    public Token(int command, TeamMessageTags tags) {
        this.command = command;
        this.tags = tags;
    }

    public int getCommand() {
        return command;
    }

    public int getSession() {
        return session;
    }

    public TeamMessageTags getTags() {
        return tags;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Session, tags and timeout take no part. Two pending requests with the same command are
     * equal, and a hash set holds only one of them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Token && ((Token) o).command == command;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which also compares only the command.
        return command;
    }
}
