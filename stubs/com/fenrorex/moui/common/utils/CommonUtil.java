// Replacement for the maker's UI base library (com.fenrorex.moui): GPS switch kept as a stored flag.
package com.fenrorex.moui.common.utils;

import android.content.Context;

public class CommonUtil {
    public static void changeGPSState(Context context, boolean enabled) {
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putBoolean("gps", enabled).apply();
    }
}
