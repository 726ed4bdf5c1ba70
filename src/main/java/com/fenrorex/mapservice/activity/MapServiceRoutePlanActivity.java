/*
 * Marks the destination, then on each position fix centres the map on the device and starts a
 * walking search. When a route arrives its points are drawn, its distance is shown and the map is
 * refitted to the whole route. mSearch links the location callback to the route search and is
 * nulled in onDestroy so late fixes are dropped.
 */
package com.fenrorex.mapservice.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.fenrorex.intercom.R;
import com.fenrorex.mappen.util.LBSUtil;
import com.fenrorex.moui.common.acitivity.MVPActivity;
import com.fenrorex.moui.common.mvp.IPresenter;

/** The walking route from the current position to the extra "data" [longitude, latitude]. */
public class MapServiceRoutePlanActivity extends MVPActivity<IPresenter>
        implements BDLocationListener, OnGetRoutePlanResultListener {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private TextView mRouteInfo;
    private LatLng mDestination;
    private RoutePlanSearch mSearch;

    @Override
    public int initContextView(Bundle savedInstanceState) {
        return R.layout.mapservice_route_plan_layout;
    }

    @Override
    public void setupActivityComponent() {
        initHeader(getString(R.string.mapservice_module_route_title));
        mMapView = findViewById(R.id.route_map_view);
        mBaiduMap = mMapView.getMap();
        mRouteInfo = findViewById(R.id.route_info);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        double[] lngLat = getIntent().getDoubleArrayExtra("data");
        // The extra is ordered longitude first, while LatLng takes latitude first, hence the
        // swapped indexes.
        mDestination = new LatLng(lngLat[1], lngLat[0]);
        mBaiduMap.addOverlay(new MarkerOptions().position(mDestination)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.mapservice_module_location_icon_other)).anchor(0.5f, 0.5f));
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(this);
        // Interval 0 goes on to setScanSpan; every fix that arrives triggers onReceiveLocation and
        // a new walking search.
        LBSUtil.startLBS(this, getApplicationContext(), 0);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // mSearch is null before initData and after onDestroy, so fixes arriving then are ignored.
        if (location == null || mSearch == null) return;
        LatLng from = new LatLng(location.getLatitude(), location.getLongitude());
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(from, 16f));
        mSearch.walkingSearch(PlanNode.withLocation(from), PlanNode.withLocation(mDestination));
    }

    /**
     * Required by the location listener interface; unused here.
     */
    @Override
    public void onConnectHotSpotMessage(String message, int state) {
    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {
        for (LatLng step : result.getPoints()) {
            // Each route point becomes a semi-transparent circle of radius 8.
            mBaiduMap.addOverlay(new CircleOptions().fillColor(Color.parseColor("#8839b4ff")).center(step).radius(8));
        }
        mRouteInfo.setText(getString(R.string.mapservice_route_distance, result.getDistance()));
        // The whole route shows: centred between its ends, at a zoom (16 at most) where its length takes 80 % of the
        // map's shorter side; 156543.03 m is a pixel's width at the equator at zoom 0.
        LatLng from = result.getPoints().get(0);
        // The start is the route's first point, not the last device fix; the midpoint is a plain
        // average of the coordinates.
        LatLng middle = new LatLng((from.latitude + mDestination.latitude) / 2, (from.longitude + mDestination.longitude) / 2);
        double metresPerPixel = result.getDistance() / (0.8 * Math.min(mMapView.getWidth(), mMapView.getHeight()));
        // Example: an 8000 m route on a map whose shorter side is 1000 px gives 8000 / 800 = 10 m
        // per pixel, and at latitude 0 zoom = log2(15654.3) ≈ 13.93. A 1600 m route gives 2 m per
        // pixel and ≈ 16.26, capped to 16; a zero distance gives infinity, also capped to 16.
        double zoom = Math.log(156543.03 * Math.cos(Math.toRadians(middle.latitude)) / metresPerPixel) / Math.log(2);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(middle, (float) Math.min(zoom, 16)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The search is destroyed and nulled before the map view, so a fix arriving afterwards
        // stops at the check in onReceiveLocation.
        mSearch.destroy();
        mSearch = null;
        mMapView.onDestroy();
    }
}
