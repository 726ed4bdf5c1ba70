// Replacement for the maker's logging library (com.fenrorex.logger): writes to android.util.Log.
package com.fenrorex.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "fenrorex";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
