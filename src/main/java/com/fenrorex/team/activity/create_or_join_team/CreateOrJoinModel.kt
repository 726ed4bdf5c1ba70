/*
 * Builds invitation-code, join and create requests stamped with this device's id and pushes them
 * straight to the shared message service, bypassing IntercomService, while registering and
 * removing its callback under one fixed key.
 */
package com.fenrorex.team.activity.create_or_join_team

import com.fenrorex.intercom.common.ICMUtils
import com.fenrorex.intercom.entity.TeamICMReqInvite
import com.fenrorex.intercom.entity.TeamICMReqJoin
import com.fenrorex.intercom.service.ICallback
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.team.utils.MessageServiceUtil

/**
 * Sends the create (102), join (101) and invitation-code (104) requests; the replies reach the
 * callback registered with the message service.
 */
class CreateOrJoinModel : ICreateOrJoinContract.ICreateOrJoinModel {
    /**
     * The class name is the key for both addCallback and delCallback, so destroy removes what
     * setCallBack added.
     */
    private val TAG = CreateOrJoinModel::class.java.name

    /**
     * A getter, so the id is looked up again for every request.
     */
    private val deviceId: String
        get() = ICMUtils.getDeviceId(CommonApplication.getmApplication())

    override fun setCallBack(callBack: ICallback) {
        MessageServiceUtil.getMessageServiceInstance().addCallback(TAG, callBack)
    }

    override fun getInvitationCode(gid: String?) {
        val req = TeamICMReqInvite().apply {
            // Inside apply a bare deviceId names the request's property; the qualified name
            // reaches the model's getter.
            deviceId = this@CreateOrJoinModel.deviceId
            this.gid = gid
        }
        // The status pushIQMessage returns is not passed on; the outcome reaches the screen only
        // through the registered callback.
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.applyinvitationcode", req, 104)
    }

    override fun joinChannel(pwd: String?) {
        val req = TeamICMReqJoin().apply {
            deviceId = this@CreateOrJoinModel.deviceId
            invitationCode = pwd
        }
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.join", req, 101)
    }

    override fun newTeam(name: String?) {
        val req = TeamICMReqJoin().apply {
            deviceId = this@CreateOrJoinModel.deviceId
            gname = name
        }
        MessageServiceUtil.getMessageServiceInstance().pushIQMessage("com.fenrorex.mpush.team.create", req, 102)
    }

    override fun destroy() {
        MessageServiceUtil.getMessageServiceInstance().delCallback(TAG)
    }
}
