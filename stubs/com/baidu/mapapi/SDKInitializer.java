// Stand-in for the Baidu map and location SDK: small working replacement (not the real SDK).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    /** Nothing to load: the stand-in map needs no native engine. */
    public static void initialize(Context context) {
    }
}
