package com.fenrorex.intercom.view.keyboard;

/**
 * Receives the keys of the on-screen invitation-code keyboard.
 */
public interface OnICMKeyListener {
    /**
     * value is a single digit, "0" to "9".
     */
    void onKeyValue(String value);

    /**
     * Sent for the delete key.
     */
    void onKeyDelete();
}
