/*
 * Shows a Baidu map centred on the device, a collapsible three-column grid of service categories
 * and a list of nearby service points. setupActivityComponent binds the views and configures the
 * map. initData then builds both adapters, creates the presenter, asks it for categories and
 * registers the map callbacks. Once the map has loaded, onMapLoaded hands a MyLocationListener to
 * LBSUtil.startLBS. On the first fix, the listener centres the map, draws a 500 m circle and a
 * current-location marker, then requests nearby points. Point results come back through
 * getDefaultDataSuccess, which either fills the list for a category search or drops markers that
 * carry their bean. Location, handler and search-mode state live in the companion, so they outlive
 * the activity, and onDestroy resets part of it.
 */
package com.fenrorex.mapservice.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.ArrayMap
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.baidu.location.BDLocation
import com.baidu.location.BDLocationListener
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.route.RoutePlanSearch
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fenrorex.intercom.R
import com.fenrorex.mappen.util.LBSUtil
import com.fenrorex.mapservice.contract.MainMapServiceContract
import com.fenrorex.mapservice.entity.ServiceClassifyBean
import com.fenrorex.mapservice.entity.ServicePointBean
import com.fenrorex.mapservice.presenter.MainMapServicePresenter
import com.fenrorex.model.common.image.strategyManager.ImagerStrategyManager
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.utils.CommonUtil
import com.fenrorex.moui.common.utils.UIUtils
import com.fenrorex.universal.utils.Utils

import java.lang.ref.WeakReference

@Route(path = "/map_service/main")
class MainMapServiceActivity : MainMapServiceContract.ViewApi(),
        BaseQuickAdapter.OnItemClickListener,
        View.OnClickListener,
        BaiduMap.OnMapLoadedCallback,
        BaiduMap.OnMapClickListener,
        BaiduMap.OnMarkerClickListener,
        BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Assigned only in onMapLoaded, so any read before the map has loaded throws.
     */
    private lateinit var mBDLocationListener: MyLocationListener
    /**
     * Reused for every marker batch and cleared first, so index i here always matches data[i] in
     * getDefaultDataSuccess.
     */
    private val mOverlaysList = mutableListOf<OverlayOptions>()
    private var mMarkers: List<Marker>? = ArrayList()
    /**
     * Shown as the text of mSearchBtn after a category search returns points.
     */
    private var mCurrentClassifyName: String? = null
    private var mSearch: RoutePlanSearch? = null
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: BaseQuickAdapter<ServiceClassifyBean.BodyBean.LbsServiceTypesBean, BaseViewHolder>? = null
    private var mLookBtn: FrameLayout? = null
    private var mTopContains: LinearLayout? = null
    private var mMapView: MapView? = null
    private var mBaiduMap: BaiduMap? = null
    /**
     * Backs the category grid; after getClassifyDataSuccess it also holds placeholder items with
     * id -1 that pad it to a multiple of three.
     */
    private val mData = ArrayList<ServiceClassifyBean.BodyBean.LbsServiceTypesBean>()
    /**
     * Backs the point list and is edited in place, because mPointAdapter holds this same list
     * object.
     */
    private val mPonitListData = ArrayList<ServicePointBean.BodyBean.ServiceListBean>()
    private var mPointAdapter: BaseQuickAdapter<ServicePointBean.BodyBean.ServiceListBean, BaseViewHolder>? = null
    private var mRecyclerViewPoint: RecyclerView? = null
    private var mSearchBtn: TextView? = null
    /**
     * Set in initData and used as placeholder, error and fallback image for every category icon.
     */
    private var mDefaultImageResource: Int = 0

    /**
     * Companion state is shared by every instance and outlives the activity; onDestroy resets some
     * of it but not mLocationData.
     */
    companion object {

        private var mCurrentLocation: LatLng? = null
        /**
         * Holds [longitude, latitude], in that order, and is sent as the "circle" request
         * parameter. The listener overwrites it on every fix.
         */
        var mLocationData: DoubleArray? = DoubleArray(2)
        /**
         * The no-argument Handler binds to the looper of the thread that first initialises this
         * companion; the listener's request runs there.
         */
        private var handler: Handler = Handler()
        /**
         * Radius in metres of the drawn circle. The requests send their own "500" range string, so
         * the two must change together.
         */
        private val mCurrentRadius: Int? = 500
        /**
         * While true, getDefaultDataSuccess fills the list instead of placing markers. It is set
         * only by onItemClick and cleared only in onDestroy.
         */
        var mClassifySearch: Boolean? = false

        /**
         * 定位SDK提供接口
         */
        class MyLocationListener(baiduMap: BaiduMap?, presenter: MainMapServiceContract.PreseneterApi) : BDLocationListener {

            //弱引用  GC的时候回收
            private var mBaiduMapWeak: WeakReference<BaiduMap>? = WeakReference(baiduMap!!)
            /**
             * Weak references let the map and presenter be collected; when get() returns null, the
             * step that needs them is silently skipped.
             */
            var preWeak: WeakReference<MainMapServiceContract.PreseneterApi> = WeakReference(presenter)
            //第一次接收位置
            private var isFirstLoc = true

            /**
             * Eight-digit colours parse as AARRGGBB, so the alpha is 0x1a of 0xff and the circle
             * fill is mostly transparent.
             */
            private val mMapPenClolor = Color.parseColor("#1a39b4ff")

            /**
             * 接收位置信息
             * @param location  定位位置结果
             */
            override fun onReceiveLocation(location: BDLocation?) {
                // A null fix changes no stored state and leaves isFirstLoc true, so the next good
                // fix still does the first-time setup.
                if (location == null) {
                    UIUtils.showToast(CommonApplication.getmApplication().getString(R.string.team_module_get_location_failed))
                    return
                }

                // Every fix refreshes the shared location, but only the first one draws overlays
                // and requests points.
                mCurrentLocation = LatLng(location.latitude, location.longitude)
                mLocationData!![0] = location.longitude
                mLocationData!![1] = location.latitude

                // Later fixes skip this block, so the circle and marker stay at the first
                // position.
                if (isFirstLoc) {
                    isFirstLoc = false
                    //设置位置，显示圆圈
                    var state = MapStatusUpdateFactory.newLatLngZoom(mCurrentLocation, 17f)
                    // Zoom level 17 centred on the fix, animated rather than jumped.
                    mBaiduMapWeak?.get()?.animateMapStatus(state)

                    var ooCircle: OverlayOptions = CircleOptions().fillColor(mMapPenClolor)
                            .center(mCurrentLocation)
                            .radius(mCurrentRadius!!)

                    mBaiduMapWeak?.get()?.addOverlay(ooCircle)

                    //设置Marker
                    var point = LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude);//定义Maker坐标点
                    // Inflated with the application context because this nested class has no
                    // activity reference.
                    var view = View.inflate(CommonApplication.getmApplication(), R.layout.mapcervice_module_marker_layout, null)
                    var image = view.findViewById<ImageView>(R.id.image)
                    image.setImageResource(R.mipmap.mapservice_module_location_icon_other)
                    var text = view.findViewById<TextView>(R.id.text)
                    text.text = CommonApplication.getmApplication().getString(R.string.mapservice_module_current_location)
                    // fromView renders the inflated view into a bitmap that serves as the marker
                    // icon.
                    var descriptor: BitmapDescriptor = BitmapDescriptorFactory.fromView(view)
                    //构建MarkerOption，用于在地图上添加Marker
                    var options = MarkerOptions().position(point).icon(descriptor).anchor(0.5f, 0.5f)
                    var marker = mBaiduMapWeak?.get()?.addOverlay(options)

                    //将点的信息存入
                    var bunde = Bundle()
                    // The "data1" flag marks the current-location marker, and onMarkerClick checks
                    // it before reading any "data" bean.
                    bunde.putBoolean("data1", true)
                    marker?.extraInfo = bunde
                    //定位完成后请求附近的服务点
                    handler.post {
                        // Runs later on the handler's thread. onDestroy removes it if it is still
                        // pending.
                        var param: ArrayMap<String, Any?> = ArrayMap()
                        param["deviceId"] = Utils.getSN()
                        param["circle"] = mLocationData
                        param["range"] = "500"
                        // If the presenter has already been collected, no point request is sent.
                        preWeak.get()?.getDefaultData(param)
                    }
                }
            }


            /**
             * 接收连接热点消息
             * @param netName  连接的热点名称
             * @param state  连接热点的状态
             */
            override fun onConnectHotSpotMessage(netName: String?, state: Int) {

            }
        }
    }

    /**
     * Only the go_place button from the point list is handled. The point's near pair is passed
     * unchanged to the route activity as "data", and a missing pair throws through the !!
     * operators.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        when (view?.id) {
            R.id.go_place -> {
                //路径规划
                var intent = Intent(mContext, MapServiceRoutePlanActivity::class.java)
                var location = DoubleArray(2)
                location[0] = mPonitListData[position].near?.get(0)!!
                location[1] = mPonitListData[position].near?.get(1)!!
                intent.putExtra("data", location)
                startActivity(intent)
            }

        }
    }

    /**
     * Tapping empty map collapses the category grid and hides the point list.
     */
    override fun onMapClick(latLng: LatLng?) {
        if (mRecyclerView?.visibility == View.VISIBLE) {
            startAnimat(mTopContains!!, false)
        }
        if (mRecyclerViewPoint?.visibility == View.VISIBLE) {
            mRecyclerViewPoint?.visibility = View.GONE
        }
    }

    /**
     * Returns true for every POI tap and does nothing else.
     */
    override fun onMapPoiClick(mapPoi: MapPoi?): Boolean {
        return true
    }

    /**
     * The listener is created here rather than in initData so that the first fix can animate a map
     * that is ready. mPresenter is already set, because initData assigns it before registering
     * this callback.
     */
    override fun onMapLoaded() {
        //移动到当前位置，显示圆圈
        mBDLocationListener = MyLocationListener(mBaiduMap, mPresenter!! as MainMapServiceContract.PreseneterApi)
        LBSUtil.startLBS(mBDLocationListener, CommonApplication.getmApplication(), 0)
    }

    override fun getDefaultDataSuccess(data: List<ServicePointBean.BodyBean.ServiceListBean>) {
        // In a category search with results, only the list is shown. An empty result falls to the
        // marker branch, which then adds nothing.
        if (mClassifySearch!! && data.size != 0) {
            mRecyclerViewPoint?.visibility = View.VISIBLE
            mTopContains?.visibility = View.GONE
            mSearchBtn?.visibility = View.VISIBLE
            mSearchBtn?.text = mCurrentClassifyName

            // Replaced in place rather than reassigned, because the adapter renders this same list
            // object.
            mPonitListData.clear()
            mPonitListData.addAll(data)

            mPointAdapter?.notifyDataSetChanged()
        } else {
            // Only the options list is cleared; markers from earlier batches stay on the map.
            mOverlaysList.clear()
            for (bean: ServicePointBean.BodyBean.ServiceListBean in data) {

                // near holds [longitude, latitude]: near = [116.4, 39.9] gives LatLng(39.9,
                // 116.4).
                var point = LatLng(bean.near?.get(1)!!, bean.near?.get(0)!!);//定义Maker坐标点
                var view = View.inflate(mContext, R.layout.mapcervice_module_marker_layout, null)
                var text = view.findViewById<TextView>(R.id.text)
                //自定义布局显示服务名字
                text.text = bean.serverName
                var descriptor: BitmapDescriptor = BitmapDescriptorFactory.fromView(view)
                //构建MarkerOption，用于在地图上添加Marker
                var options = MarkerOptions().position(point).icon(descriptor).anchor(0.5f, 0.5f)

                //存储添加的集合
                mOverlaysList.add(options)

            }

            //添加到地图上
            mMarkers = mBaiduMap?.addOverlays(mOverlaysList) as ArrayList<Marker>?

            //设置Marker的内容
            for (i in 0..mMarkers!!.size - 1) {
                //将点的信息存入
                val bunde = Bundle()
                // Indexes data and mMarkers together, so this assumes addOverlays returns one
                // marker per option in list order; mOverlaysList is cleared for each result.
                bunde.putSerializable("data", data.get(i))
                // onMarkerClick reads this "data" bean back to show the tapped point.
                mMarkers?.get(i)?.extraInfo = bunde
            }
        }
    }

    /**
     * Both branches return true. The current-location marker is otherwise ignored, and any other
     * marker must carry a "data" bean or the cast throws.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        //存放当前定位位置的信息，当点击到当前位置的marker的时候要特殊处理
        var data1 = marker?.extraInfo?.get("data1")
        if (data1 != null && data1 as Boolean) {
            return true
        } else {
            //其他Marker处理
            var bean: ServicePointBean.BodyBean.ServiceListBean = marker?.extraInfo?.get("data") as ServicePointBean.BodyBean.ServiceListBean
            // The list shows just the tapped point, replacing any earlier search result.
            mPonitListData.clear()
            mPonitListData.add(bean)
            mPointAdapter?.notifyDataSetChanged()
            mRecyclerViewPoint?.visibility = View.VISIBLE
            return true
        }
    }

    /**
     * Only shows a toast; the map and both lists stay as they were.
     */
    override fun getDefaultDataFailed() {
        UIUtils.showToast("获取服务列表数据失败")
    }

    /**
     * Pads the grid so its last row is full. With 7 items the remainder is 1, the loop runs for
     * 0..1 and adds 2 placeholders for 9. A remainder of 2 adds 1.
     */
    override fun getClassifyDataSuccess(data: List<ServiceClassifyBean.BodyBean.LbsServiceTypesBean>) {

        mData.clear()
        mData.addAll(data)

        //数据不是三的倍数的时候，添加空数据
        var remainder = mData.size % 3
        if (remainder != 0) {
            for (i in 0..2 - remainder) {
                //添加空数据补足格子个数
                mData.add(ServiceClassifyBean.BodyBean.LbsServiceTypesBean(-1))
            }
        }

        // A single full refresh, since both clear and padding change sizes.
        mAdapter?.notifyDataSetChanged()
    }

    override fun getClassifyDataFailed() {
        UIUtils.showToast("获取分类数据失败")
    }

    /**
     * Handles the look-for-service button and the category-name button.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_look_for_service -> {
                //展开滑动控件
                if (mData.size == 0) {
                    // The grid is not opened while no categories have arrived; once any have, the
                    // size is non-zero even if padded.
                    UIUtils.showToast(getString(R.string.mapservice_module_no_data))
                } else {
                    startAnimat(mTopContains!!, true)
                }
            }
            // The category-name button brings back the top container and hides both itself and the
            // point list.
            R.id.search_key_words -> {
                mTopContains?.visibility = View.VISIBLE
                mSearchBtn?.visibility = View.GONE
                //隐藏服务点列表
                mRecyclerViewPoint?.visibility = View.GONE
            }
        }
    }

    /**
     * The base class inflates this layout as the content view.
     */
    override fun initContextView(savedInstanceState: Bundle?): Int {
        return R.layout.mapservice_module_main_layout
    }

    /**
     * Requests GPS on before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //尝试改gps状态
        CommonUtil.changeGPSState(CommonApplication.getmApplication(), true)
        super.onCreate(savedInstanceState)
    }


    /**
     * Binds the views and configures the map; mBaiduMap stays null if the map view is missing.
     */
    override fun setupActivityComponent() {
        mRecyclerView = findViewById(R.id.map_service_classify_list)
        mRecyclerViewPoint = findViewById(R.id.map_service_point_list)
        mLookBtn = findViewById(R.id.btn_look_for_service)
        mSearchBtn = findViewById(R.id.search_key_words)
        mTopContains = findViewById(R.id.top_contains)
        mMapView = findViewById(R.id.map_view)

        mBaiduMap = mMapView?.getMap()
        //允许在地图上显示我的位置小蓝点
        mBaiduMap?.setMyLocationEnabled(true)

        mMapView?.showZoomControls(false)
        // Removes the MapView child at index 1, which depends on the SDK's internal child order.
        mMapView?.removeViewAt(1)

        val uiSettings = mBaiduMap?.uiSettings
        uiSettings?.setCompassEnabled(false)
        uiSettings?.setOverlookingGesturesEnabled(false)
    }

    /**
     * Order matters: the adapters exist before any result arrives, and the presenter exists before
     * the map callbacks that use it are registered.
     */
    override fun initData(savedInstanceState: Bundle?) {
        initHeader(getString(R.string.mapservice_module_main_map))

        mDefaultImageResource = R.mipmap.mapservice_module_classify_default

        //////填充分类视图
        mAdapter = object : BaseQuickAdapter<ServiceClassifyBean.BodyBean.LbsServiceTypesBean, BaseViewHolder>(R.layout.mapservice_point_item_layout,
                mData) {

            // Placeholder cells with id -1 are not bound and keep the layout's default content.
            override fun convert(helper: BaseViewHolder?, item: ServiceClassifyBean.BodyBean.LbsServiceTypesBean?) {
                //补位用的空数据不显示内容
                if (item == null || item.lbsServiceId != -1) {
                    var imageView = helper?.getView<ImageView>(R.id.image)
                    //设置图片路径
                    ImagerStrategyManager.newInstance().loadImagerByUrl(
                            mContext,
                            item?.imgUrl!!,
                            mDefaultImageResource,
                            mDefaultImageResource,
                            mDefaultImageResource,
                            imageView)

                    helper?.setText(R.id.text, item?.lbsServiceName!!)
                }
            }
        }

        // Three columns match the padding to multiples of three in getClassifyDataSuccess.
        mRecyclerView?.layoutManager = GridLayoutManager(mContext, 3)
        mRecyclerView?.adapter = mAdapter
        // onItemClick also checks that the click came from this grid.
        mAdapter?.onItemClickListener = this


        mPointAdapter = object : BaseQuickAdapter<ServicePointBean.BodyBean.ServiceListBean, BaseViewHolder>(R.layout.mapservice_module_point_item_layout, mPonitListData) {

            override fun convert(helper: BaseViewHolder?, item: ServicePointBean.BodyBean.ServiceListBean?) {

                //处理分割线显示问题
                var position = helper?.layoutPosition
                // Hides the divider under the last row only, comparing the holder's layout
                // position with the list size.
                if (position == mPonitListData.size - 1) {
                    helper?.setVisible(R.id.divider, false)
                } else {
                    helper?.setVisible(R.id.divider, true)
                }

                helper?.setText(R.id.name, item?.serverName)
                // The distance label is followed by the distance in metres, then the address.
                helper?.setText(R.id.address_and_destance, getString(R.string.mapservice_module_destance) + item?.distance + "M" + "  " + item?.addr)
                // Prefixes the phone number with "TEL:".
                helper?.setText(R.id.telphone, "TEL:" + item?.phone)
                // Clicks on go_place are delivered to onItemChildClick, which is registered
                // further down.
                helper?.addOnClickListener(R.id.go_place)
            }
        }

        mRecyclerViewPoint?.layoutManager = LinearLayoutManager(mContext)
        mRecyclerViewPoint?.adapter = mPointAdapter

        mLookBtn?.setOnClickListener(this)

        // Must precede getClassifyData and the map-loaded callback, which both use mPresenter.
        mPresenter = MainMapServicePresenter(this)

        var param: ArrayMap<String, Any?> = ArrayMap()
        param["deviceId"] = Utils.getSN()
        (mPresenter as MainMapServiceContract.PreseneterApi).getClassifyData(param)

        // Registered last, so the callbacks find the presenter and adapters in place.
        mBaiduMap?.setOnMapLoadedCallback(this)
        mBaiduMap?.setOnMapClickListener(this)
        mBaiduMap?.setOnMarkerClickListener(this)
        mPointAdapter?.onItemChildClickListener = this

        mSearchBtn?.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        //在activity执行onResume时必须调用mMapView. onResume ()
        mMapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        //在activity执行onPause时必须调用mMapView. onPause ()
        mMapView?.onPause()
    }

    /**
     * Resets companion state so that a new instance starts in marker mode without a stale
     * location. It also drops the pending point request so it does not run after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        //在activity执行onDestroy时必须调用mMapView.onDestroy()
        mMapView?.onDestroy()
        mSearch?.destroy()
        mClassifySearch = false
        mCurrentLocation = null
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The parent check and the -1 test limit this to real category cells. mClassifySearch is set
     * before the request so the result is routed into the list.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The blank cells that pad the grid (id -1) are no category.
        if (view?.parent == mRecyclerView && mData[position].lbsServiceId != -1) {
            //过滤出相应的分类的服务
            var param: ArrayMap<String, Any?> = ArrayMap()
            param["deviceId"] = Utils.getSN()
            param["circle"] = mLocationData
            param["range"] = "500"
            // Same request as the first-fix one plus the chosen category id; before any fix,
            // "circle" still holds the initial zeros.
            param["lbsServiceId"] = mData[position].lbsServiceId

            mCurrentClassifyName = mData[position].lbsServiceName

            mClassifySearch = true

            (mPresenter as MainMapServiceContract.PreseneterApi?)?.getDefaultData(param)
        }

    }

    /**
     * isDown slides the view in from minus its height to 0, so a height of 300 gives -300 to 0.
     * Closing slides it from 0 down to its height. Visibility changes immediately, and the 1000 ms
     * animation only moves the drawing.
     */
    fun startAnimat(view: View, isDown: Boolean) {
        var animation: TranslateAnimation? = null
        if (isDown) {
            mLookBtn?.visibility = View.GONE
            mRecyclerView?.visibility = View.VISIBLE
            animation = TranslateAnimation(0f, 0f, -mTopContains?.height?.toFloat()!!, 0f)
        } else {
            mLookBtn?.visibility = View.VISIBLE
            mRecyclerView?.visibility = View.GONE
            animation = TranslateAnimation(0f, 0f, 0f, mTopContains?.height?.toFloat()!!)
        }
        animation.duration = 1000
        view.startAnimation(animation)
    }

}
