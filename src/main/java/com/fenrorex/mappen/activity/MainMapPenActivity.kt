/*
 * Shows a Baidu map with one circular fence and markers for team members, and keeps them current.
 * setupActivityComponent binds the views and initData registers the listeners and creates the
 * presenter. onMapLoaded then starts location updates. The first location fix centres the map;
 * each later fix reloads the fence through getMapPenData, and so does every onResume. The
 * presenter answers with getMapPenDataSuccess, which clears the map and redraws the circle, the
 * markers and the summary texts. A zoom change redraws everything too. Radius, presenter, handler
 * and last location live in the companion object, so every instance shares them.
 */
package com.fenrorex.mappen.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.ArrayMap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.location.LocationClient
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.model.LatLng
import com.fenrorex.intercom.R
import com.fenrorex.logger.Logger
import com.fenrorex.mappen.contract.MainMapPenActivityContract
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.mappen.presenter.MainMapPenPresenter
import com.fenrorex.mappen.util.LBSUtil
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.utils.UIUtils
import com.fenrorex.team.utils.TeamUtils
import com.fenrorex.universal.utils.Utils
import java.lang.ref.WeakReference

/**
 * 电子围栏主页面
 */
class MainMapPenActivity : MainMapPenActivityContract.ViewApi(), BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMapLoadedCallback, BaiduMap.OnMapClickListener, View.OnClickListener {
    private  var mMapView: MapView? = null
    private var mTextDesription: TextView? = null
    private var mTextArean: TextView? = null
    private var mTextLength: TextView? = null
    private var mCreatImage: ImageView? = null
    private var mRightText: TextView? = null
    private var  mArrowDownBtn:ImageView? = null
    private lateinit var mBootomContains:LinearLayout
    private var mBDLocationListener: MyLocationListener? = null // 百度定位监听
    private var mLocationClient: LocationClient? = null
    private var mBaiDuMap: BaiduMap? = null
    /**
     * Last zoom level seen. onMapStatusChange compares against it so that panning, which keeps the
     * zoom, does not trigger a redraw.
     */
    private var mOrignalZoom: Float? = null
    /**
     * Reused buffer of marker options, emptied at the start of each addMermberPoint run.
     */
    private val mOverlaysList = ArrayList<OverlayOptions>()
    private var mMainBean: MainPenModel? = null
    private var mHaseMapPen = false
    /**
     * Fence centre, taken from the loaded circle list with index 1 as latitude and index 0 as
     * longitude.
     */
    private var mMapPenLocation: LatLng? = null
    /**
     * Returns true for every POI tap and does nothing else with it.
     */
    override fun onMapPoiClick(mapPoi: MapPoi?): Boolean {
        return true
    }

    /**
     * Both the add icon and the add text open the create/update screen and hand it the last loaded
     * model, which is still null before the first successful load.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.add,R.id.add_text -> {
                val intent = Intent(mContext,CreatAndUpdateMapPenActivity::class.java)
                intent.putExtra("data",mMainBean)
                launchActivity(intent)
            }
            R.id.allow_down_up ->{//展开或收起底部信息栏
                if(mBootomContains.visibility == View.VISIBLE){
                    mBootomContains.visibility = View.GONE
                    // rotationBy is relative, so each toggle turns the arrow a further 180 degrees
                    // and two taps bring it back to where it started.
                    mArrowDownBtn?.animate()?.setDuration(200)?.rotationBy(180f)?.start()
                }else{
                    mBootomContains.visibility = View.VISIBLE
                    mArrowDownBtn?.animate()?.setDuration(200)?.rotationBy(180f)?.start()
                }
            }
        }
    }

    override fun onMapClick(latLng: LatLng?) {
    }


    override fun initContextView(bundle: Bundle?): Int {
        return R.layout.team_module_main_mappen_layout
    }

    override fun setupActivityComponent() {
        initHeader(getString(R.string.team_module_map_pen_title))
        mMapView = findViewById(R.id.baidu_map)
        mBaiDuMap = mMapView?.getMap()
        mTextDesription = findViewById(R.id.within_out_count)
        mTextArean = findViewById(R.id.aren)
        mTextLength = findViewById(R.id.length)
        //去掉百度标志
        mMapView?.removeViewAt(1)
        val uiSettings = mBaiDuMap?.uiSettings
        uiSettings?.isCompassEnabled = false
        uiSettings?.isOverlookingGesturesEnabled = false
        mCreatImage = findViewById(R.id.add)
        mCreatImage?.setImageResource(R.mipmap.mappen_module_add_image)
        mRightText = findViewById(R.id.add_text)
        mRightText?.text = getString(R.string.mappen_module_update)
        mArrowDownBtn = findViewById(R.id.allow_down_up);
        mBootomContains = findViewById(R.id.bottom_contains)
    }

    /**
     * The presenter is stored both in the shared companion field, which the static getMapPenData
     * uses, and in mPresenter.
     */
    override fun initData(bundle: Bundle?) {
        mMapView?.showZoomControls(false)
        mBaiDuMap?.isMyLocationEnabled = true
        mBaiDuMap?.setOnMapStatusChangeListener(this)
        mBaiDuMap?.setOnMapLoadedCallback(this)
        mBaiDuMap?.setOnMapClickListener(this)
        mCreatImage?.setOnClickListener(this)
        mRightText?.setOnClickListener(this)
        mArrowDownBtn?.setOnClickListener(this)
        mCurrentPresneter = MainMapPenPresenter(this)
        mPresenter = mCurrentPresneter
    }

    /**
     * Reloading on every resume means changes saved in the create/update screen appear when the
     * user comes back.
     */
    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        // onStop turned the location layer off.
        mBaiDuMap?.isMyLocationEnabled = true
        getMapPenData()
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mBaiDuMap?.isMyLocationEnabled = false
    }

    /**
     * Clearing the shared presenter turns any later getMapPenData call, including one posted by a
     * pending location callback, into a no-op. mLocationClient is still null if the map never
     * finished loading, and the safe call covers that case.
     */
    override fun onDestroy() {
        super.onDestroy()
        mBaiDuMap = null
        mLocationClient?.stop()
        mCurrentPresneter = null
        mMapView?.onDestroy()
    }

    /**
     * Location starts only once the map has loaded, so the listener always gets a live map. The
     * starting zoom is recorded first so that onMapStatusChange has a baseline to compare against.
     */
    override fun onMapLoaded() {
        val mapStatus = mBaiDuMap?.mapStatus
        mOrignalZoom = mapStatus?.zoom
        mBDLocationListener = MyLocationListener(mBaiDuMap)
        mLocationClient = LBSUtil.startLBS(mBDLocationListener, CommonApplication.getmApplication(), 30 * 1000)
    }


    /**
     * Clearing the map also removes the location configuration. Any other overlay drawn before the
     * clear has to be added again here.
     */
    override fun getMapPenDataSuccess(bean: MainPenModel) {
        this.mMainBean = bean
        // Each load redraws from scratch, so markers are not doubled and a removed fence goes.
        mBaiDuMap?.clear()
        // A non-empty circle list means a fence exists: the add icon is hidden and the update text
        // is shown instead.
        if (!(bean.body?.circle == null||bean.body?.circle?.size == 0)) {
            mCreatImage?.visibility = View.GONE
            mRightText?.visibility = View.VISIBLE
            mCurrentRadius = mMainBean?.body?.radius
            // For example, circle = [116.4, 39.9] gives LatLng(39.9, 116.4), so the list holds
            // longitude first and latitude second.
            mMapPenLocation = LatLng(mMainBean?.body?.circle?.get(1)!!,mMainBean?.body?.circle?.get(0)!!)
            drawCircle(mCurrentRadius!!)
        }else{
            mCreatImage?.visibility = View.VISIBLE
            mRightText?.visibility = View.GONE
            // A radius of 0 makes drawCircle return early on later zoom changes, so no circle
            // appears when there is no fence.
            mCurrentRadius = 0
        }
        // Builds the in/out summary from the within and abroad counts, with two spaces between the
        // halves.
        mTextDesription?.text = "${getString(R.string.mappen_mdule_in)}${bean.body?.within}${getString(R.string.mappen_mdule_person)}"+"  "+"${getString(R.string.mappen_mdule_out)}${bean.body?.abroad}${getString(R.string.mappen_mdule_person)}"
        val radius = bean.body?.radius!!
        // Area uses 3.14 for pi and truncates the result. For radius 100: 3.14*100*100 = 31400,
        // and the circumference on the next line is 3.14*200 = 628.
        mTextArean?.text = String.format(getString(R.string.mappen_mdule_arean),(3.14f*radius*radius).toInt())
        mTextLength?.text = String.format(getString(R.string.mappen_mdule_length),(3.14f*radius*2).toInt())
        addMermberPoint(mMainBean)
    }

    /**
     * Members with no position, or with fewer than two coordinates, are skipped. A marker's label
     * is the member name, or the device id when the name is null.
     */
    private fun addMermberPoint(bean: MainPenModel?) {
        if (bean == null)
            return
        mOverlaysList.clear()
        bean.body?.teamElectricMember?.forEach { item ->
            val location = item.position?:return@forEach
            if (location.size <2)
                return@forEach
            val point = LatLng(location[1],location[0])
            // Each marker is an inflated layout turned into a bitmap. The 0.5/0.5 anchor centres
            // that bitmap on the member's point.
            val view = View.inflate(mContext, R.layout.mapcervice_module_marker_layout, null)
            val image = view.findViewById<ImageView>(R.id.image)
            image.setImageResource(R.mipmap.mapservice_module_location_icon_other)
            val textview = view.findViewById<TextView>(R.id.text)
            textview.text = item.memberName?:item.memberDeviceId
            val descriptor = BitmapDescriptorFactory.fromView(view)
            val option: OverlayOptions = MarkerOptions().position(point).icon(descriptor).anchor(0.5f,0.5f).visible(true)
            mOverlaysList.add(option)
        }
        // All markers are added in one call, on top of the circle drawn earlier in the same pass.
        mBaiDuMap?.addOverlays(mOverlaysList)
    }

    override fun getMapPenDataFailed() {
    }

    override fun createMapPenSuccess() {
    }

    override fun createMapPenFailed() {
    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
    }

    /**
     * Only zoom changes lead past the first check. The map is then cleared, the location icon
     * re-applied and the circle redrawn before the markers, so the markers sit above the fence.
     * The stored zoom is updated first, so further events at the same zoom are skipped.
     */
    override fun onMapStatusChange(mapStatus: MapStatus?) {
        val currentZoom = mapStatus?.zoom
        if (currentZoom == mOrignalZoom)
            return
        mBaiDuMap?.clear()
        setLocationIcon(mBaiDuMap)
        mOrignalZoom = currentZoom
        drawCircle(mCurrentRadius!!)
        if (mMainBean == null)
            return
        addMermberPoint(mMainBean)
    }

    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
    }

    /**
     * The centre comes from the last successful load. A zero radius is logged and nothing is
     * drawn.
     */
    private fun drawCircle(radius: Int) {
        if (radius == 0) {
            Logger.i("mappen_moduel:半径为0")
            return
        }
        val options: OverlayOptions = CircleOptions().fillColor(mMapPenClolor)
            .center(mMapPenLocation)
            .radius(radius)
        mBaiDuMap?.addOverlay(options)
    }

    /**
     * State here outlives any single activity instance and is shared across instances. Through it
     * the nested listener reaches the presenter and the handler.
     */
    companion object {
        private var mCurrentLocation: LatLng? = null
        private var mCurrentRadius: Int? = 0
        /**
         * The leading 44 is the alpha byte, which makes the fence fill translucent so the map
         * underneath shows through.
         */
        private val mMapPenClolor = Color.parseColor("#44ffa439")
        private var mCurrentPresneter: MainMapPenPresenter? = null
        /**
         * The handler is bound to the looper of whichever thread first touched the companion.
         * Location callbacks post the reload through it.
         */
        private var mHandler = Handler()
        /**
         * 设置定位图层
         */
        private fun setLocationIcon(baiduMap:BaiduMap?){
            val icon: BitmapDescriptor = BitmapDescriptorFactory.fromResource(R.mipmap.team_module_location_icon)
            val config = MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, icon)
            baiduMap?.setMyLocationConfigeration(config)
        }
        /**
         * Holds the map weakly, so the running location client does not keep a destroyed map
         * alive. Each fix updates the location layer: the first fix moves the camera, and every
         * later fix reloads the fence data.
         */
        class MyLocationListener(baiduMap: BaiduMap?) : BDLocationListener {
            private var mBaiduMapWeak: WeakReference<BaiduMap>? = null
            private var isFirstLoc = true

            init {
                // The constructor requires a non-null map, because the !! operator throws on null.
                mBaiduMapWeak = WeakReference(baiduMap!!)
            }

            override fun onReceiveLocation(location: BDLocation?) {
                if (location == null)
                    // A null fix only shows a toast, and the map stays as it is.
                    UIUtils.showToast(CommonApplication.getmApplication().getString(R.string.team_module_get_location_failed))
                else{
                    mCurrentLocation = LatLng(location.latitude, location.longitude)
                    // Accuracy comes from the fix, while the direction is always fixed at 100.
                    val locData = MyLocationData.Builder().accuracy(location.radius)
                            .direction(100f).latitude(location.latitude)
                            .longitude(location.longitude).build()
                    mBaiduMapWeak?.get()?.setMyLocationData(locData)
                    setLocationIcon(mBaiduMapWeak?.get())
                    // Only the first fix animates the camera to the user at zoom 14, so later
                    // fixes do not pull the view away from where the user has panned.
                    if (isFirstLoc) {
                        isFirstLoc = false
                        val state = MapStatusUpdateFactory.newLatLngZoom(mCurrentLocation, 14f)
                            mBaiduMapWeak?.get()?.animateMapStatus(state)
                    }else{
                        Logger.i("mappen_module: 再次刷新数据")
                        // The reload runs through the handler instead of directly inside the
                        // location callback.
                        mHandler.post {
                            getMapPenData()
                        }
                    }
                }
            }

            override fun onConnectHotSpotMessage(message: String?, code: Int) {
            }
        }
        /**
         * Sends this device's serial and the current team gid. It does nothing while no presenter
         * is set, that is before initData or after onDestroy.
         */
        fun getMapPenData() {
            val params = ArrayMap<String,Any>()
            params["deviceId"] = Utils.SN
            params["gid"] = TeamUtils.getTeamGid()
            mCurrentPresneter?.getMapPenData(params)
        }
    }


}
