/*
 * Lets the user place a circular pen on a Baidu map around the device's first location fix or an
 * existing pen's saved centre, resize it with a seek bar, move it by tapping the map, and submit
 * it. Setup runs through setupActivityComponent and initData; once the map loads, onMapLoaded
 * starts location updates, and the first fix draws the circle and marker. Centre, radius and the
 * edited pen live in the companion object, so every instance shares them. onProgressChanged and
 * onMapClick clear the map and redraw from that shared state. onClick sends the current centre and
 * the seek bar progress to CreateAndUpdateModel.
 */
package com.fenrorex.mappen.activity

import android.annotation.TargetApi
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.AppCompatSeekBar
import android.text.TextUtils
import android.util.ArrayMap
import android.view.View
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView

import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatusUpdate
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MarkerOptions.MarkerAnimateType
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.model.LatLng
import com.fenrorex.intercom.R
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.mappen.model.CreateAndUpdateModel
import com.fenrorex.mappen.util.LBSUtil
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate
import com.fenrorex.moui.common.acitivity.MVPActivity
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.mvp.IPresenter
import com.fenrorex.moui.common.utils.UIUtils
import com.fenrorex.team.utils.TeamUtils
import com.fenrorex.universal.utils.Utils

import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Registers itself as the map-loaded, map-click, seek bar and confirm-button listener, so every
 * user action arrives through the overrides below.
 */
class CreatAndUpdateMapPenActivity constructor() : MVPActivity<IPresenter>(),
        OnMapLoadedCallback,
        OnMapClickListener,
        OnSeekBarChangeListener,
        View.OnClickListener{

    private var mMapView: MapView? = null
    private var mSeekBar: AppCompatSeekBar? = null
    private var mBaiDuMap: BaiduMap? = null
    private lateinit var mModel: CreateAndUpdateModel
    private var mComfirmBtn: TextView? = null
    private var mOrignalZoom: Float? = null
    private lateinit var mBDLocationListener: MyLocationListener
    private var mLocationClient: LocationClient? = null

    /**
     * These fields are static, so they outlive the activity; onDestroy resets centre and radius,
     * and initData overwrites the pen model on each launch.
     */
    companion object {
         private var mCurrentLocation: LatLng? = null
        private var mCurrentRadius: Int? = 2500
        private var mMainModleBean: MainPenModel? = null
        /**
         * ARGB value with alpha 0x44, so the circle fill is translucent and the map stays visible
         * under it.
         */
        private val mMapPenClolor: Int = Color.parseColor("#44ffa439")

        /**
         * Receives fixes from the client started in onMapLoaded and owns the first drawing of the
         * circle and marker.
         */
        class MyLocationListener(baiduMap: BaiduMap?) : BDLocationListener {
            // Held weakly so the location client's reference to this listener does not keep the
            // map alive after the activity is gone.
            private var mBaiduMapWeak: WeakReference<BaiduMap>
            private var isFirstLoc = true

            // Fails at construction on a null map, because every later draw goes through this
            // reference.
            init {
                if (baiduMap == null) {
                    throw NullPointerException()
                }
                mBaiduMapWeak = WeakReference(baiduMap)
            }

            /**
             * 定位请求回调函数
             * @param location
             */
            override fun onReceiveLocation(location: BDLocation?) {
                // A null fix only shows a toast; isFirstLoc stays true, so the next fix still
                // performs the first-time drawing.
                if (location == null) {
                    UIUtils.showToast(CommonApplication.getmApplication().getString(R.string.team_module_get_location_failed))
                    return
                }
                // Only the first fix sets the pen centre; later ones must not move it.
                if (isFirstLoc) mCurrentLocation = LatLng(location.latitude,
                        location.longitude)
                // Every fix refreshes the my-location layer with the reported accuracy and a fixed
                // direction of 100, whether or not it is the first.
                val locData = MyLocationData.Builder().accuracy(location.radius) // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100f).latitude(location.latitude)
                        .longitude(location.longitude).build()
                mBaiduMapWeak?.get()?.setMyLocationData(locData)
                setLocationIcon(mBaiduMapWeak?.get())

                // Runs once: the camera animates to the device fix at zoom 14, and only then may
                // the centre be swapped for a saved pen's.
                if (isFirstLoc) {
                    isFirstLoc = false
                    val update: MapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(mCurrentLocation, 14f)
                    mBaiduMapWeak?.get()?.animateMapStatus(update)
                    // an existing pen's circle is stored as [longitude, latitude]
                    if (mMainModleBean != null) {
                        if (mMainModleBean?.body?.circle != null) {
                            if (!(mMainModleBean?.body?.circle?.size == 0)) {
                                // Example: a stored circle of [116.4, 39.9] gives LatLng(39.9,
                                // 116.4). The camera still centres on the device fix, but the
                                // circle and marker use this saved centre.
                                mCurrentLocation = LatLng(mMainModleBean?.body?.circle!!.get(1), mMainModleBean?.body?.circle!!.get(0))
                            }
                        }
                    }
                    val ooCircle: OverlayOptions = CircleOptions().fillColor(mMapPenClolor)
                            .center(mCurrentLocation).radius(mCurrentRadius!!)
                    mBaiduMapWeak?.get()?.addOverlay(ooCircle)
                    // Uses the same mCurrentLocation as the circle, so the marker always sits at
                    // the circle's centre.
                    drawPostionIcon(mBaiduMapWeak?.get()!!)
                }
            }

            override fun onConnectHotSpotMessage(message: String?, state: Int) {

            }
        }


        /**
         * The anchor 0.4, 0.7 places that fraction of the icon's width and height on the centre
         * point instead of its top-left corner.
         */
        private fun drawPostionIcon(baidumap: BaiduMap?) {
            val bitmap: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.mappen_module_position)
            val option = MarkerOptions()
                    .position(mCurrentLocation)
                    .icon(bitmap)
                    .anchor(0.4F, 0.7F)
                    .animateType(MarkerAnimateType.drop)
                    .visible(true)
            baidumap?.addOverlay(option)

        }


        /**
         * 设置定位的图标
         *
         * @param baiduMap
         */
        private fun setLocationIcon(baiduMap: BaiduMap?) {
            val icon: BitmapDescriptor = BitmapDescriptorFactory
                    .fromResource(R.mipmap.team_module_location_icon)
            val config: MyLocationConfiguration = MyLocationConfiguration(LocationMode.NORMAL,
                    true, icon)
            baiduMap?.setMyLocationConfigeration(config)


        }
    }

    /**
     * Sends nothing until a centre exists, that is, before the first fix or a map tap.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.add_text) {
            if (mCurrentLocation == null) return
            var params = ArrayMap<String, Any?>()
            // Index 0 holds longitude and index 1 latitude, the same order the listener reads back
            // from a saved pen's circle.
            var locationParams = DoubleArray(2)
            locationParams[1] = mCurrentLocation!!.latitude
            locationParams[0] = mCurrentLocation!!.longitude
            params.put("gid", TeamUtils.getTeamGid())
            params.put("deviceId", Utils.getSN())
            params.put("circle", locationParams)
            // Sends the seek bar's progress rather than mCurrentRadius; both are set together in
            // onProgressChanged.
            params.put("radius", mSeekBar?.progress)
            mModel?.createAndUpdateMapPen(mContext, params, object: HttpCallBackDecorate() {
                override fun onBefore() {
                    super.onBefore()
                    showLoading()
                }

                override fun onSuccess(result: String?) {
                    if (TextUtils.isEmpty(result)) {
                        UIUtils.showToast(getString(R.string.mappen_module_creat_mappen_failed))
                        return
                    }
                    // The reply must be JSON; a code of 8000 counts as success and closes the
                    // screen, and any other code, an empty body, onFail or onError shows the
                    // failure toast.
                    var bean: JSONObject = JSONObject(result)
                    var code = bean.optInt("code")
                    if (8000 == code) {
                        UIUtils.showToast(getString(R.string.mappen_module_creat_mappen_success))
                        finish()
                    } else {
                        UIUtils.showToast(getString(R.string.mappen_module_creat_mappen_failed))
                    }
                }

                override fun onFail(message: String?) {
                    UIUtils.showToast(getString(R.string.mappen_module_creat_mappen_failed))
                }

                override fun onError(message: String?) {
                    UIUtils.showToast(getString(R.string.mappen_module_creat_mappen_failed))
                }

                // Hides the loading view shown in onBefore, whatever the outcome.
                override fun onAfter(body: String?) {
                    super.onAfter(body)
                    hideLoading()
                }

            })
        }
    }
    override fun initContextView(savedInstanceState: Bundle?): Int {
        return R.layout.mappen_module_create_update_mappen_layout
    }

    /**
     * Runs before initData, which needs mMapView, mBaiDuMap and mSeekBar found here.
     */
    override fun setupActivityComponent() {
        initHeader(getString(R.string.team_module_map_pen_title))
        mMapView = findViewById(R.id.baidu_map)
        mBaiDuMap = mMapView?.getMap()
        mSeekBar = findViewById(R.id.baidu_seekbar)
        mMapView?.removeViewAt(1)
        var uiSettings = mBaiDuMap?.uiSettings
        uiSettings?.setCompassEnabled(false)
        uiSettings?.setOverlookingGesturesEnabled(false)
        mComfirmBtn = findViewById(R.id.add_text)
        mComfirmBtn?.visibility = View.VISIBLE
        mComfirmBtn?.setText(R.string.mappen_module_comfirm)

    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun initData(savedInstanceState: Bundle?) {
        // A missing extra gives null, which means creating a new pen; it also clears any pen model
        // left from an earlier launch.
        mMainModleBean = intent.getSerializableExtra("data") as MainPenModel?
        if (mMainModleBean != null) {
            mCurrentRadius = mMainModleBean!!.body?.radius
            mSeekBar?.setProgress(mCurrentRadius!!, true)
        }
        mMapView?.showZoomControls(false)
        mBaiDuMap?.setMyLocationEnabled(true)
        mBaiDuMap?.setOnMapLoadedCallback(this);
        mBaiDuMap?.setOnMapClickListener(this);
        mSeekBar?.setOnSeekBarChangeListener(this);
        mComfirmBtn?.setOnClickListener(this)
        mModel = CreateAndUpdateModel()
    }

    /**
     * Resets the shared centre and radius so the next instance starts from the 2500 default, then
     * stops location updates and releases the map view.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCurrentLocation = null
        mCurrentRadius = 2500
        mLocationClient?.stop()
        mMapView?.onDestroy()
    }

    override fun onMapLoaded() {
        mOrignalZoom = mBaiDuMap?.getMapStatus()?.zoom
        // Location starts only after the map has loaded, so the first fix always has a map to draw
        // on.
        mBDLocationListener = MyLocationListener(mBaiDuMap)
        mLocationClient = LBSUtil.startLBS(mBDLocationListener, CommonApplication.getmApplication(), 0)

    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        UIUtils.showToast(getString(R.string.mappen_module_update_mappen_guide))
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    /**
     * map.clear removes every overlay, so the circle and marker are drawn again from the shared
     * centre. Each progress step, including drags, repeats this.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        mBaiDuMap?.clear()
        setLocationIcon(mBaiDuMap)
        mCurrentRadius = progress
        // Without a centre yet, the first fix draws the circle with this radius.
        if (mCurrentLocation == null) return
        drawCircle(mCurrentRadius!!)
        drawPostionIcon(mBaiDuMap!!)
    }

    private fun drawCircle(radius: Int) {
        val ooCircle: OverlayOptions = CircleOptions().fillColor(mMapPenClolor)
                .center(mCurrentLocation).radius(radius)
        mBaiDuMap?.addOverlay(ooCircle)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * A tap moves the pen centre to the tapped point and keeps the current radius; a null point is
     * not checked for.
     */
    override fun onMapClick(point: LatLng?) {
        mBaiDuMap?.clear()
        mCurrentLocation = point
        drawCircle(mCurrentRadius!!)
        drawPostionIcon(mBaiDuMap!!)
    }

    /**
     * Returns true without touching the pen, so a POI tap leaves the centre where it was.
     */
    override fun onMapPoiClick(mapPoi: MapPoi?): Boolean {
       return true
    }

}
