// Replacement for the maker's language common library (com.fenrorex.langcommon): device key codes.
package com.fenrorex.langcommon.entity;

import android.view.KeyEvent;

public class Device {
    private static final Device INSTANCE = new Device();

    public static Device build() {
        return INSTANCE;
    }

    public int getKEY_INTERCOM() {
        return KeyEvent.KEYCODE_F1;
    }
}
