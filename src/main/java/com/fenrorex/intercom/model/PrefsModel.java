/*
 * Reads and writes two values in one private SharedPreferences file through static helpers, so
 * callers need only a Context and no instance.
 */
package com.fenrorex.intercom.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Intercom preferences: whether received audio plays, and the channel the user has open.
 */
public class PrefsModel {
    private static final String PREFS = "intercom_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isAudioEnabled(Context context) {
        // Defaults to true, so received audio plays until the user turns it off.
        return prefs(context).getBoolean("audio_enabled", true);
    }

    public static void setAudioEnabled(Context context, boolean enabled) {
        // apply writes to disk in the background, yet a read right after it already sees the new
        // value from memory.
        prefs(context).edit().putBoolean("audio_enabled", enabled).apply();
    }

    public static String getActiveChannel(Context context) {
        // Null when no channel was stored; passing null to setActiveChannel removes the key, so
        // this returns null again.
        return prefs(context).getString("active_channel", null);
    }

    public static void setActiveChannel(Context context, String gid) {
        prefs(context).edit().putString("active_channel", gid).apply();
    }
}
