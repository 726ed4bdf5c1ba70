/*
 * Declares the reply and push notifications that a listener of the intercom service receives. Most
 * methods take an int status code with the reply data, while onChannel, onMessage, onHintMessage
 * and onSendMsgFailed carry data keyed by a group id or an unread stack. ServiceModel gives each
 * of these methods an empty body, so a subclass overrides only the ones it needs.
 */
package com.fenrorex.intercom.service;

import com.fenrorex.intercom.common.UnreadStack;
import com.fenrorex.intercom.entity.TeamCreateChannelResponse;
import com.fenrorex.intercom.entity.TeamICMChannel;
import com.fenrorex.intercom.entity.TeamICMChannelResponse;
import com.fenrorex.intercom.entity.TeamICMMember;
import com.fenrorex.intercom.entity.TeamICMMessage;
import com.fenrorex.intercom.entity.TeamICMOldChannel;

import java.util.List;

/**
 * Implementations should return quickly from these methods, because the callers of the
 * notifications are not shown.
 */
public interface ICallback {
    void onChannel(String gid, TeamICMChannelResponse channelInfo);
    void onChannels(int code, List<TeamICMChannel> data);
    void onExitChannel(int code, TeamICMOldChannel resultData);
    void onJoinChannel(int code, TeamCreateChannelResponse channel);
    void onNewChannel(int code, TeamCreateChannelResponse channel);
    void onSendMessage(int code);
    void onGetInvite(int code, TeamCreateChannelResponse data);
    /**
     * Offline messages arrive as a single raw String, not as parsed TeamICMMessage objects.
     */
    void onOfflineMessage(int code, String data);
    void onMessage(String gid, TeamICMMessage data);
    void onSetChannelCfg(int code, TeamICMOldChannel data);
    void onSetChannelQuick(int code, boolean isON);
    void onSetNickname(int code);
    void onSetFriendNickname(int code);
    void onSetGname(int code);
    void onMemberList(int code, List<TeamICMMember> members);
    void onGlobalMute(int code);

    void onPrivateChannel(int code, TeamICMChannel channel);
    void onHintMessage(UnreadStack data);
    void onTranslate(int code, TeamICMMessage data);
    void onMapPenData();
    // create map pen
    void onCreateMapPen();

    /**
     * This method carries only the group id string and no status code.
     */
    void onSendMsgFailed(String gid);
    void onTeanNameUpdateNotify(int code, TeamICMChannel channel);

    void onDisslutionTeam(int code);
}
