/*
 * Runs a screen that creates a team, shows the invitation code of an existing one, or joins one by
 * password, picked by the "IntercomCreateMode" intent extra. initData registers the callback
 * adapter on the model, then reads the cached channel and the mode. The model's answers come back
 * through that adapter, which updates the view, replaces or patches mChannel and starts the
 * countdown. The countdown keeps its seconds in the validity field, ticks once a second on
 * mHandler, and writes each value to the view and back into mChannel. settingView must run before
 * initData, and onPause and onDestroy stop the ticking.
 */
package com.fenrorex.team.activity.create_or_join_team

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Parcelable
import com.fenrorex.intercom.R
import com.fenrorex.intercom.common.ICMUtils
import com.fenrorex.intercom.common.UnreadStack
import com.fenrorex.intercom.entity.TeamCreateChannelResponse
import com.fenrorex.intercom.entity.TeamICMChannel
import com.fenrorex.intercom.entity.TeamICMChannelResponse
import com.fenrorex.intercom.entity.TeamICMMember
import com.fenrorex.intercom.entity.TeamICMMessage
import com.fenrorex.intercom.entity.TeamICMOldChannel
import com.fenrorex.logger.Logger
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.utils.UIUtils
import com.fenrorex.team.activity.chat.TeamChatRoomActivity
import com.fenrorex.team.application.TeamInitManager
import com.fenrorex.team.callback.ICallBackAdapter
import com.fenrorex.universal.utils.NetworkUtils
import java.util.Timer
import java.util.TimerTask

class CreateOrJoinPresenter : ICreateOrJoinContract.ICreateOrJoinPresenter() {

    /**
     * Mode read from the intent, defaulting to 1: 0 creates a team, 2 shows a code and 1 joins.
     * joinTeam does anything only when it is 1.
     */
    private var showMode: Int? = null
    /**
     * The channel being shown. It comes from the intent, is replaced by the join and new-channel
     * callbacks, and is patched by the invite callback and each countdown tick.
     */
    private var mChannel: TeamCreateChannelResponse? = null
    private var validity = 0
    /**
     * A no-argument Handler binds to the looper of the thread that builds the presenter, so
     * countdown ticks and the delayed code fetch run on that thread.
     */
    private val mHandler = Handler()

    private var iView: ICreateOrJoinContract.ICreateOrJoinView? = null

    private var model: ICreateOrJoinContract.ICreateOrJoinModel? = CreateOrJoinModel()


    /**
     * Decrements before checking, so the view is updated and a tick reposted only while the count
     * stays at zero or more. From 2: ticks show 1, then 0 (the invalid prompt), and the next tick
     * reaches -1 and stops without touching the view.
     */
    private val refreshRunning = object : Runnable {
        override fun run() {
            validity--
            if (validity >= 0) {
                setValidityView(validity)
                mHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Only the join, new-channel and invite answers are handled here; every other override just
     * defers to the interface default.
     */
    private var callbacks: ICallBackAdapter = object : ICallBackAdapter {

        // Stores the channel whatever the state. State 0 opens the chat room, 9008 shows the
        // no-permission toast, and any other state shows the generic failure toast.
        override fun onJoinChannel(state: Int, channel: TeamCreateChannelResponse?) {
            iView!!.hideLoading()
            mChannel = channel
            when (state) {
                0 -> {
                    toChatActivity()
                    iView!!.killMyself()
                }
                9008 -> UIUtils.showToast(CommonApplication.getmApplication().getString(R.string.team_module_join_no_premiss))
                else -> UIUtils.showToast(CommonApplication.getmApplication().getString(R.string.team_module_join_team_failed))
            }
        }

        // The state is ignored; a null channel only hides the loading indicator.
        override fun onNewChannel(state: Int, channel: TeamCreateChannelResponse?) {
            iView!!.hideLoading()
            if (channel != null) {
                mChannel = channel
                iView!!.setPassword(channel.invitationCode)
                setValidity(channel.validity)
            }
        }

        override fun onChannels(state: Int, channels: MutableList<TeamICMChannel>?) {

        }

        // On success it patches the cached channel and stores an expiry time. Validity 300 gives a
        // timestamp 300000 ms after now. The view and countdown are updated even when there is no
        // cached channel.
        override fun onGetInvite(state: Int, invite: TeamCreateChannelResponse?) {
            super.onGetInvite(state, invite)
            iView?.hideLoading()
            if (state == 0) {
                mChannel?.validity = invite!!.validity
                mChannel?.invitationCode = invite?.invitationCode
                mChannel?.timestamp = System.currentTimeMillis() + invite!!.validity * 1000L
                iView?.setPassword(invite?.invitationCode)
                setValidity(invite!!.validity)
            }
        }

        override fun onChannel(gid: String?, channel: TeamICMChannelResponse?) {
            super.onChannel(gid, channel)
        }

        override fun onExitChannel(state: Int, channel: TeamICMOldChannel?) {
            super.onExitChannel(state, channel)
        }

        override fun onSendMessage(state: Int) {
            super.onSendMessage(state)
        }

        override fun onOfflineMessage(state: Int, gid: String?) {
            super.onOfflineMessage(state, gid)
        }

        override fun onMessage(gid: String?, message: TeamICMMessage?) {
            super.onMessage(gid, message)
        }

        override fun onSetChannelCfg(state: Int, channel: TeamICMOldChannel?) {
            super.onSetChannelCfg(state, channel)
        }

        override fun onSetChannelQuick(state: Int, quick: Boolean) {
            super.onSetChannelQuick(state, quick)
        }

        override fun onSetNickname(state: Int) {
            super.onSetNickname(state)
        }

        override fun onSetFriendNickname(state: Int) {
            super.onSetFriendNickname(state)
        }

        override fun onSetGname(state: Int) {
            super.onSetGname(state)
        }

        override fun onMemberList(state: Int, members: MutableList<TeamICMMember>?) {
            super.onMemberList(state, members)
        }

        override fun onGlobalMute(state: Int) {
            super.onGlobalMute(state)
        }

        override fun onPrivateChannel(state: Int, channel: TeamICMChannel?) {
            super.onPrivateChannel(state, channel)
        }

        override fun onHintMessage(stack: UnreadStack?) {
            super.onHintMessage(stack)
        }

        override fun onTranslate(state: Int, message: TeamICMMessage?) {
            super.onTranslate(state, message)
        }

        override fun onCreateMapPen() {
            super.onCreateMapPen()
        }

        override fun onMapPenData() {
            super.onMapPenData()
        }

        override fun onSendMsgFailed(msg: String?) {
            super.onSendMsgFailed(msg)
        }

        override fun onTeanNameUpdateNotify(state: Int, team: TeamICMChannel?) {
            super.onTeanNameUpdateNotify(state, team)
        }

        override fun onDisslutionTeam(state: Int) {
            super.onDisslutionTeam(state)
        }
    }


    override fun getInvitationCode() {
        iView?.showLoading()
        // Clears the shown channel name before deciding whether a cached code can be reused.
        iView?.showNewChannel("")
        if (NetworkUtils.hasNetwork(CommonApplication.getmApplication())) {
            if (mChannel != null) {
                iView?.showNewChannel(mChannel?.gname)
                val curr = System.currentTimeMillis()
                // Milliseconds elapsed since the stored timestamp; a timestamp in the future gives
                // a negative value and skips reuse. Timestamp 100000 at time 200000 gives 100000,
                // under 300000.
                val timestamp = curr - mChannel!!.timestamp
                // Reuse the cached invitation code if its timestamp lies within the last five minutes
                if (timestamp > 0 && timestamp < 5 * 60 * 1000) {
                    iView?.hideLoading()
                    iView?.setPassword(mChannel?.invitationCode)
                    setValidity(mChannel!!.validity)
                    return
                }
            }

            // No reusable code: the fetch runs one second later on mHandler, with a null gid when
            // there is no channel. The answer arrives in onGetInvite.
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    iView?.showLoading()
                    model?.getInvitationCode(mChannel?.gid)
                }
            }, 1000)
        } else {
            iView?.showMessage(CommonApplication.getmApplication().getString(R.string.prompt_network_error))
        }
    }

    /**
     * Outside mode 1, a call with network does nothing. The answer arrives in onJoinChannel.
     */
    override fun joinTeam(pwd: String?) {
        if (NetworkUtils.hasNetwork(TeamInitManager.icontext)) {
            if (showMode != null && showMode == 1) {
                iView!!.showLoading()
                model!!.joinChannel(pwd)
            }
        } else {
            iView!!.showMessage(TeamInitManager.icontext.getString(R.string.prompt_network_error))
        }
    }


    /**
     * Must precede initData, which dereferences the view with !!.
     */
    override fun settingView(view: ICreateOrJoinContract.ICreateOrJoinView) {
        iView = view
    }

    fun onCreate() {

    }

    fun onResume() {
    }

    /**
     * Stops the ticks; the validity field keeps its last value.
     */
    fun onPause() {
        mHandler.removeCallbacks(refreshRunning)
    }

    /**
     * Registers the callbacks before any model call so the answers reach this presenter. The
     * intent must be non-null, and a mode other than 0, 1 or 2 does nothing.
     */
    override fun initData(intent: Intent?) {
        model!!.setCallBack(callbacks)
        mChannel = intent?.getParcelableExtra("TeamICMChannelResponse")
        showMode = intent!!.getIntExtra("IntercomCreateMode", 1)
        when (showMode) {
            0 -> createTeam(intent.getStringExtra("IntercomCreateChannelName"))

            2 -> getCode()

            1 -> iView!!.joinTeam()
        }
    }

    fun onStart() {

    }

    fun onStop() {

    }

    /**
     * Cancels pending ticks, then releases the view and the model.
     */
    override fun onDestroy() {
        mHandler.removeCallbacks(refreshRunning)
        iView = null
        model!!.destroy()
        model = null
    }

    /**
     * Tries to reuse a still-valid cached code first. Only when none exists does it call newTeam
     * one second later on a Timer thread, outside mHandler. The answer arrives in onNewChannel.
     */
    private fun createTeam(name: String?) {
        iView!!.showNewChannel(name)
        iView!!.showLoading()
        if (NetworkUtils.hasNetwork(context)) {
            if (!resumeValidity())
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        model?.newTeam(name)
                    }
                }, 1000)
        } else {
            iView!!.showMessage(context.getString(R.string.prompt_network_error))
        }
    }

    /**
     * Returns true only when a channel exists and its stored expiry is still ahead. An expiry
     * 90500 ms away gives 90 seconds, because integer division truncates.
     */
    private fun resumeValidity(): Boolean {
        var ret = false
        if (mChannel != null) {
            // The seconds left until the stored expiry time; a past expiry gives zero or less.
            var validity = (mChannel!!.timestamp - System.currentTimeMillis()) / 1000
            Logger.i("resume validity : $validity")
            if (validity > 0) {
                Logger.i("resume validity : $validity")
                iView!!.setPassword(mChannel!!.invitationCode)
                setValidity(validity.toInt())
                ret = true
            }
        } else {
            Logger.w("resume validity, channel is null")
        }
        return ret
    }

    /**
     * Shows the value at once and removes any pending tick, so only one countdown runs; the first
     * decrement comes a second later.
     */
    private fun setValidity(validity: Int) {
        this.validity = validity
        setValidityView(validity)
        mHandler.removeCallbacks(refreshRunning)
        mHandler.postDelayed(refreshRunning, 1000)
    }

    /**
     * Formats minutes and seconds with two digits each: 125 becomes "(02:05)". Zero or less shows
     * the invalid-invite prompt.
     */
    private fun setValidityView(validity: Int) {
        val text = StringBuilder()
        if (validity <= 0) {
            text.append(context.getString(R.string.prompt_invite_invalid))
        } else {
            text.append("(").append("%02d".format(validity / 60)).append(":").append("%02d".format(validity % 60)).append(")")
        }
        iView!!.setValidity(text.toString())
        // Writes the remaining seconds back to the channel, if any, so a later reuse starts from
        // the current count.
        mChannel?.validity = validity
    }

    private fun getCode() {
        getInvitationCode()
    }

    /**
     * Does nothing without a channel. Otherwise it converts the channel with ICMUtils and passes
     * it under the same extra key that initData reads, then finishes this screen.
     */
    override fun toChatActivity() {
        if (mChannel == null) {
            return
        }
        val intent = Intent(context, TeamChatRoomActivity::class.java)
        intent.putExtra("TeamICMChannelResponse", ICMUtils.convertCreateIntercomResponse(mChannel) as Parcelable)
        iView!!.launchActivity(intent)
        iView!!.killMyself()
    }


    /**
     * Reads TeamInitManager.icontext on each access. getInvitationCode uses CommonApplication's
     * application instead.
     */
    private val context: Context
        get() = TeamInitManager.icontext
}
