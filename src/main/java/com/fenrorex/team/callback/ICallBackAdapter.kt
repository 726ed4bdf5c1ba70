/*
 * Supplies empty bodies for the ICallback methods listed here, so an implementing class overrides
 * only the events it handles and the rest become no-ops.
 */
package com.fenrorex.team.callback

import com.fenrorex.intercom.common.UnreadStack
import com.fenrorex.intercom.entity.TeamCreateChannelResponse
import com.fenrorex.intercom.entity.TeamICMChannel
import com.fenrorex.intercom.entity.TeamICMChannelResponse
import com.fenrorex.intercom.entity.TeamICMMember
import com.fenrorex.intercom.entity.TeamICMMessage
import com.fenrorex.intercom.entity.TeamICMOldChannel
import com.fenrorex.intercom.service.ICallback

/**
 * Because Kotlin interface methods can carry bodies, a class can take these defaults while still
 * extending another class or implementing other interfaces, as TeamMainModel does.
 */
interface ICallBackAdapter : ICallback {
    /**
     * Most callbacks pass an integer state first; TeamMainModel treats 0 as success and any other
     * value as a failure code.
     */
    override fun onNewChannel(state: Int, channel: TeamCreateChannelResponse?) {
    }
    override fun onChannels(state: Int, channels: MutableList<TeamICMChannel>?) {
    }
    override fun onHintMessage(stack: UnreadStack?) {
    }
    override fun onExitChannel(state: Int, channel: TeamICMOldChannel?) {
    }

    override fun onJoinChannel(state: Int, channel: TeamCreateChannelResponse?) {
    }
    override fun onMessage(gid: String?, message: TeamICMMessage?) {
    }
    override fun onSendMessage(state:Int) {
    }
    override fun onSetFriendNickname(state: Int) {
    }
    override fun onSetGname(state: Int) {
    }
    override fun onSetNickname(state: Int) {
    }
    override fun onGetInvite(state: Int, invite: TeamCreateChannelResponse?) {
    }
    override fun onSetChannelQuick(state: Int, quick: Boolean) {
    }
    override fun onMemberList(state: Int, members: MutableList<TeamICMMember>?) {
    }
    override fun onGlobalMute(state: Int) {
    }
    override fun onSetChannelCfg(state: Int, channel: TeamICMOldChannel?) {
    }
    override fun onDisslutionTeam(state: Int) {
    }
    override fun onPrivateChannel(state: Int, channel: TeamICMChannel?) {
    }
    override fun onOfflineMessage(state: Int, gid: String?) {
    }
    override fun onSendMsgFailed(msg:String?){
    }
    /**
     * An event whose method is not overridden is dropped silently, so a new listener must override
     * every callback it depends on.
     */
    override fun onTeanNameUpdateNotify(state: Int, team: TeamICMChannel?){

    }

    override fun onChannel(gid: String?, channel: TeamICMChannelResponse?) {
    }

    override fun onTranslate(state: Int, message: TeamICMMessage?) {

    }

    /**
     * These two callbacks carry no data, so an override learns only that the event happened.
     */
    override fun onCreateMapPen() {
    }

    override fun onMapPenData() {
    }
}
