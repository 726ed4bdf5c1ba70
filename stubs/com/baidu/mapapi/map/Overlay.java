// Stand-in for the Baidu map and location SDK: small working replacement (not the real SDK).
package com.baidu.mapapi.map;

import android.os.Bundle;

public class Overlay {
    private final OverlayOptions options;
    private Bundle extraInfo;

    Overlay(OverlayOptions options) { this.options = options; }

    /** The options the overlay was added with (stand-in only, for tests). */
    public OverlayOptions getOptions() { return options; }

    public Bundle getExtraInfo() { return extraInfo; }

    public void setExtraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; }
}
