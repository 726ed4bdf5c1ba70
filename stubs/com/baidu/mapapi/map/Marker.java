// Stand-in for the Baidu map and location SDK: small working replacement (not the real SDK).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    Marker(MarkerOptions options) { super(options); }

    public LatLng getPosition() { return ((MarkerOptions) getOptions()).getPosition(); }
}
