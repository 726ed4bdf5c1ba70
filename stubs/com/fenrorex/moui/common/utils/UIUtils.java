// Replacement for the maker's UI base library (com.fenrorex.moui): toast helper.
package com.fenrorex.moui.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UIUtils {
    public static void showToast(String text) {
        if (text == null || BaseUtil.getApplicationContext() == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(BaseUtil.getApplicationContext(), text, Toast.LENGTH_SHORT).show());
    }
}
