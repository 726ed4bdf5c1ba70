// Stand-in for the Baidu map and location SDK: small working replacement (not the real SDK).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class WalkingRouteResult {
    private final int distance;
    private final List<LatLng> points;

    WalkingRouteResult(int distance, List<LatLng> points) {
        this.distance = distance;
        this.points = points;
    }

    /** @return the route length in metres */
    public int getDistance() { return distance; }

    /** @return the route's points, from the start to the end */
    public List<LatLng> getPoints() { return points; }
}
