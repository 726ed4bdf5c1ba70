/*
 * Declares what a chat screen can ask of the intercom service: register and remove reply callbacks
 * by key, send requests whose status comes back as an int, read stored messages and channels, play
 * or translate a message, and name the channel on screen. IntercomService implements it and passes
 * each request on to the message service, so a caller registers its callback before sending any
 * request whose reply it needs.
 */
package com.fenrorex.intercom.service;

import com.fenrorex.intercom.entity.TeamICMChannel;
import com.fenrorex.intercom.entity.TeamICMMessage;
import com.fenrorex.intercom.entity.TeamICMReqChannel;
import com.fenrorex.intercom.entity.TeamICMReqChannelQuick;
import com.fenrorex.intercom.entity.TeamICMReqExit;
import com.fenrorex.intercom.entity.TeamICMReqGlobalMute;
import com.fenrorex.intercom.entity.TeamICMReqGname;
import com.fenrorex.intercom.entity.TeamICMReqInvite;
import com.fenrorex.intercom.entity.TeamICMReqJoin;
import com.fenrorex.intercom.entity.TeamICMReqMemberList;
import com.fenrorex.intercom.entity.TeamICMReqMessage;
import com.fenrorex.intercom.entity.TeamICMReqNickname;
import com.fenrorex.intercom.entity.TeamICMReqPrivateChannel;
import com.fenrorex.intercom.entity.TeamICMReqSetChannelCfg;

import java.util.List;

/**
 * Requests of the intercom service. Each int method returns 0 when the request was queued,
 * otherwise an error code; the reply arrives through ICallback.
 */
public interface IService {
    /**
     * The key identifies the callback for delCallback; in IntercomService a second add with the
     * same key replaces the first.
     */
    void addCallback(String key, ICallback callback);
    void delCallback(String key);
    int getChannels(TeamICMReqChannel reqData);
    int joinChannel(TeamICMReqJoin reqData);
    int newChannel(TeamICMReqJoin reqData);
    int exitChannel(TeamICMReqExit reqData);
    int getInviteCode(TeamICMReqInvite reqData);
    int getOfflineMessage(TeamICMReqMessage reqData);
    int setChannelCfg(TeamICMReqSetChannelCfg reqData);
    int setChannelQuick(TeamICMReqChannelQuick quick);
    int sendMessage(TeamICMMessage message);
    /** The {@code size} newest messages of gid sent before startSendTime (0: no bound), oldest first. */
    List<TeamICMMessage> getICMMessages(String gid, long startSendTime, int size);
    /**
     * IntercomService reads these from the local channel store, while getICMChannel below asks the
     * message service.
     */
    List<TeamICMChannel> getICMChannels();
    TeamICMChannel getICMChannel(String gid);
    int setGlobalMute(TeamICMReqGlobalMute mute);
    int setNickName(TeamICMReqNickname nick);
    int setFriendNickName(TeamICMReqNickname nick);
    int setGname(TeamICMReqGname gname);
    int getMemberList(TeamICMReqMemberList reqData);
    int createPrivateChannel(TeamICMReqPrivateChannel req);
    /**
     * Unlike the request methods, play and translate do not go through a pushed request in
     * IntercomService.
     */
    int play(TeamICMMessage message);
    int translate(TeamICMMessage message);
    void setCurrActiveGid(String gid);
}
