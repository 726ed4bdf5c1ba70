// Stand-in for the Baidu map and location SDK: small working replacement (not the real SDK).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    private int fillColor;
    private LatLng center;
    private int radius;

    public CircleOptions fillColor(int color) { fillColor = color; return this; }

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    /** @param radius metres */
    public CircleOptions radius(int radius) { this.radius = radius; return this; }

    public int getFillColor() { return fillColor; }

    public LatLng getCenter() { return center; }

    public int getRadius() { return radius; }
}
