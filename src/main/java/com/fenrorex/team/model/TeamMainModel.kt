/*
 * Connects a team main activity to the message service. The constructor that takes a view
 * registers this model as a listener. getChannelsData sends a channel-list request, and onChannels
 * later passes the result to the activity. onDestroy must be called to remove the listener.
 */
package com.fenrorex.team.model

import com.fenrorex.intercom.common.ICMUtils
import com.fenrorex.intercom.entity.TeamICMChannel
import com.fenrorex.intercom.entity.TeamICMReqChannel
import com.fenrorex.intercom.service.ICallback
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.mvp.IModel
import com.fenrorex.team.activity.main.AbastractTeamMainActivity
import com.fenrorex.team.callback.ICallBackAdapter
import com.fenrorex.team.utils.MessageServiceUtil
import java.lang.ref.WeakReference

class TeamMainModel : IModel, TeamMainModelApi,ICallBackAdapter {
    /**
     * Every instance registers and removes its listener under this same class-name key.
     */
    private val TAG = TeamMainModel::class.java.name!!
    /**
     * Held weakly so the model does not keep a closed activity in memory; it is null after
     * onDestroy or with the no-argument constructor.
     */
    private var mView  : WeakReference<AbastractTeamMainActivity>?=null


    constructor()
    constructor(view: AbastractTeamMainActivity) : this() {
        this.mView = WeakReference(view)
        setCallBack(this)
    }

    override fun onChannels(state: Int, channels: MutableList<TeamICMChannel>?) {
        val view = mView?.get()
        // A late reply is ignored once the activity is gone, finishing or destroyed.
        if(view!=null && !view.isFinishing && !view.isDestroyed) {
            when(state){
                // Example: state 0 shows the channel list, while state 3 calls
                // onGetChannelsFailed(3).
                0 ->{
                    view.onGetChannelsSucces(channels)
                }
                else -> {
                    view.onGetChannelsFailed(state)
                }

            }
        }
    }

    /**
     * 加入回掉
     */
    override fun setCallBack(callBack: ICallback) {
        MessageServiceUtil.getMessageServiceInstance().addCallback(TAG, callBack)
    }
    /**
     *  获取推送数据
     */
    override fun getChannelsData() {
        val reqChannel = TeamICMReqChannel()
        reqChannel.deviceId = ICMUtils.getDeviceId(CommonApplication.getmApplication())
        // The result arrives later through onChannels, not as a return value.
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.findlist", reqChannel,100)

    }

    override fun onCreateMapPen() {
    }

    override fun onMapPenData() {
    }


    override fun onDestroy() {
        MessageServiceUtil.getMessageServiceInstance().delCallback(TAG)
        // Dropping the reference after unregistering makes any late reply find no view.
        mView = null
    }


}
