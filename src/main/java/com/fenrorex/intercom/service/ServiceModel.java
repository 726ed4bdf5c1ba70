/*
 * Binds to IntercomService when it is constructed. When the connection arrives, it takes the
 * service object from the binder, registers itself as a callback under its own class name, and
 * then runs the onServiceConnected hook. Each request method passes its work to the bound service.
 * Until binding completes, or after the connection is lost, a request method returns 10003 and a
 * query method returns null. Every notification method has an empty body for subclasses to
 * override. destroy removes the registration and unbinds.
 */
package com.fenrorex.intercom.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenrorex.intercom.common.UnreadStack;
import com.fenrorex.intercom.entity.TeamCreateChannelResponse;
import com.fenrorex.intercom.entity.TeamICMChannel;
import com.fenrorex.intercom.entity.TeamICMChannelResponse;
import com.fenrorex.intercom.entity.TeamICMMember;
import com.fenrorex.intercom.entity.TeamICMMessage;
import com.fenrorex.intercom.entity.TeamICMOldChannel;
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
import com.fenrorex.logger.Logger;
import com.fenrorex.team.callback.ICallBackAdapter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ServiceModel implements ICallBackAdapter,IService {

    protected Context mContext;
    /**
     * getClass() is evaluated on the runtime instance, so each subclass registers under its own
     * simple name. Two live instances of the same subclass therefore share one key.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * bindService is asynchronous, so mService is still null when the constructor returns. A call
     * made right after construction gets 10003 or null.
     */
    public ServiceModel(Context context){
        mContext = context;
        connect();
    }

    /**
     * The callback is removed while mService is still usable. Only after that is the binding
     * released.
     */
    public void destroy(){
        if(null != mService){
            mService.delCallback(TAG);
        }
        disconnect();
    }

    private void connect(){
        Intent intent = new Intent(mContext, IntercomService.class);
        // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive while this
        // binding exists.
        mContext.bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
    }

    private void disconnect(){
        // unbindService throws IllegalArgumentException when this connection is not registered,
        // for example when destroy is called a second time. The catch swallows that exception, so
        // repeated destroy calls do not crash.
        try {
            mContext.unbindService(mConnection);
        }catch (Exception e){

        }
    }

    /**
     * Null before the connection arrives and after it is lost. Every forwarding method checks it
     * first.
     */
    private IntercomService mService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for a binder returned by IntercomService in the same process.
            mService = ((IntercomService.ICMBinder)service).getService();
            // Registration runs on every connect, including a reconnect after
            // onServiceDisconnected.
            mService.addCallback(TAG,ServiceModel.this);
            Logger.d(TAG + " onServiceConnected");
            // The hook runs after registration, so a subclass that sends a request from it can
            // already receive the reply callbacks.
            ServiceModel.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here until a reconnect, requests return 10003 and queries return null.
            mService = null;
            Logger.d(TAG + " onServiceDisconnected");
        }
    };

    /**
     * Registration goes through mService in the connection callback, so these two overrides on the
     * model itself do nothing.
     */
    @Override
    public void addCallback(String key, ICallback iCallback) {

    }
    @Override
    public void delCallback(String key) {

    }
    @Override
    public int getChannels(TeamICMReqChannel reqData) {
        // Returns the service's own result when bound and 10003 otherwise. The int request methods
        // below follow the same pattern.
        return null != mService ? mService.getChannels(reqData):10003;
    }
    @Override
    public int joinChannel(TeamICMReqJoin reqData) {
        return null != mService ? mService.joinChannel(reqData):10003;
    }
    @Override
    public int newChannel(TeamICMReqJoin reqData) {
        return null != mService ? mService.newChannel(reqData):10003;
    }

    @Override
    public int exitChannel(TeamICMReqExit reqData) {
        return null != mService ? mService.exitChannel(reqData):10003;
    }

    @Override
    public int getInviteCode(TeamICMReqInvite reqData) {
        return null != mService ? mService.getInviteCode(reqData):10003;
    }

    @Override
    public int getOfflineMessage(TeamICMReqMessage reqData) {
        return null != mService ? mService.getOfflineMessage(reqData):10003;
    }

    @Override
    public int setChannelCfg(TeamICMReqSetChannelCfg reqData) {
        return null != mService ? mService.setChannelCfg(reqData):10003;
    }

    @Override
    public int setChannelQuick(TeamICMReqChannelQuick quick) {
        return null != mService ? mService.setChannelQuick(quick):10003;
    }

    @Override
    public int sendMessage(TeamICMMessage message) {
        return null != mService ? mService.sendMessage(message):10003;
    }

    @Override
    public List<TeamICMMessage> getICMMessages(String gid, long startSendTime, int size) {
        // The query methods return null instead of a code when unbound. For example,
        // getICMMessages(gid, t, 20) called before connection returns null, not an empty list, so
        // callers must check for null.
        return null != mService ? mService.getICMMessages(gid,startSendTime,size):null;
    }

    @Override
    public List<TeamICMChannel> getICMChannels() {
        return null != mService ? mService.getICMChannels():null;
    }

    @Override
    public TeamICMChannel getICMChannel(String gid) {
        return null != mService ? mService.getICMChannel(gid):null;
    }

    @Override
    public int setGlobalMute(TeamICMReqGlobalMute mute) {
        return null != mService ? mService.setGlobalMute(mute):10003;
    }

    @Override
    public int setNickName(TeamICMReqNickname nick) {
        return null != mService ? mService.setNickName(nick):10003;
    }

    @Override
    public int setFriendNickName(TeamICMReqNickname nick) {
        return null != mService ? mService.setFriendNickName(nick):10003;
    }
    @Override
    public int setGname(TeamICMReqGname gname) {
        return null != mService ? mService.setGname(gname):10003;
    }
    @Override
    public int getMemberList(TeamICMReqMemberList reqData) {
        return null != mService ? mService.getMemberList(reqData):10003;
    }

    @Override
    public int createPrivateChannel(TeamICMReqPrivateChannel req) {
        return null != mService ? mService.createPrivateChannel(req):10003;
    }

    @Override
    public int play(TeamICMMessage message) {
        return null != mService ? mService.play(message):10003;
    }

    /**
     * The notification bodies here and below are intentionally empty defaults. A subclass
     * overrides the ones it reacts to.
     */
    @Override
    public void onTranslate(int code, TeamICMMessage data) {

    }

    @Override
    public void onMapPenData() {

    }

    @Override
    public void onCreateMapPen() {

    }

    @Override
    public void onSendMsgFailed(String resultData) {

    }

    @Override
    public int translate(TeamICMMessage message) {
        return null != mService ? mService.translate(message):10003;
    }

    @Override
    public void onChannel(String gid, TeamICMChannelResponse channelInfo) {

    }

    @Override
    public void onChannels(int code, List<TeamICMChannel> data) {

    }

    @Override
    public void onNewChannel(int code, TeamCreateChannelResponse channel) {

    }

    @Override
    public void onExitChannel(int code, TeamICMOldChannel resultData) {

    }

    @Override
    public void onJoinChannel(int code, TeamCreateChannelResponse channel) {

    }

    @Override
    public void onSendMessage(int code) {

    }

    @Override
    public void onGetInvite(int code, TeamCreateChannelResponse data) {

    }

    @Override
    public void onOfflineMessage(int code, String data) {

    }

    @Override
    public void onMessage(String gid,TeamICMMessage data) {

    }

    @Override
    public void onSetChannelCfg(int code, TeamICMOldChannel data) {

    }

    @Override
    public void onSetChannelQuick(int code, boolean isON) {

    }

    @Override
    public void onHintMessage(UnreadStack data) {

    }

    /**
     * Hook for subclasses, called once per connection, after mService is set and the callback is
     * registered.
     */
    protected void onServiceConnected(){

    }

    @Override
    public void onGlobalMute(int code) {

    }

    @Override
    public void onSetNickname(int code) {

    }

    @Override
    public void onSetFriendNickname(int code) {

    }

    @Override
    public void onSetGname(int code) {

    }

    @Override
    public void onPrivateChannel(int code, TeamICMChannel channel) {

    }

    @Override
    public void onMemberList(int code, List<TeamICMMember> members) {

    }

    /**
     * Unlike the request methods, this call is silently dropped when unbound and reports no code.
     */
    @Override
    public void setCurrActiveGid(String gid) {
        if (null != mService){
            mService.setCurrActiveGid(gid);
        }
    }

    @Override
    public void onTeanNameUpdateNotify(int code, @Nullable TeamICMChannel channel) {

    }

    @Override
    public void onDisslutionTeam(int code) {

    }
}
