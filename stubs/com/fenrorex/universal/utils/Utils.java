// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.utils;

import android.os.Build;

public class Utils {
    /** The device serial, as last read by getSN(). */
    public static String SN;

    static {
        getSN();
    }

    /** The device serial: setting fenrorex.sn, default Build.SERIAL. */
    public static String getSN() {
        SN = System.getProperty("fenrorex.sn", Build.SERIAL);
        return SN;
    }
}
