// Replacement for the maker's UI base library (com.fenrorex.moui): application context access.
package com.fenrorex.moui.common.utils;

import android.content.Context;

import com.fenrorex.moui.common.applicationServer.CommonApplication;

public class BaseUtil {
    public static Context getApplicationContext() {
        return CommonApplication.getmApplication();
    }
}
