/*
 * Runs as a bound Android service in front of the shared message service. onCreate fetches that
 * service, builds the unread stack, restores the active channel and only then registers a single
 * proxy listener. Each event reaching that listener is replayed on the callbacks screens added
 * under their keys, and a qualifying onMessage is also pushed onto the unread stack. Request
 * methods hand a payload and command number to pushIQMessage, read local databases or forward to
 * the message service, and onDestroy unregisters the listener.
 */
package com.fenrorex.intercom.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenrorex.intercom.common.UnreadStack;
import com.fenrorex.intercom.database.TeamICMChannelDB;
import com.fenrorex.intercom.database.TeamICMMessageDB;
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
import com.fenrorex.intercom.model.PrefsModel;
import com.fenrorex.team.message.TeamMessageService;
import com.fenrorex.team.utils.MessageServiceUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service of the circle chat. Requests go to TeamMessageService; its events come back
 * through one listener and are handed to every callback registered here.
 */
public class IntercomService extends Service implements IService {
    /**
     * Registration key of the proxy listener; onDestroy removes it with the same key, and the
     * proxy's toString reports it.
     */
    private static final String KEY = IntercomService.class.getName();

    /**
     * Returned by onBind; getService hands a client bound in the same process this very instance.
     */
    public class ICMBinder extends Binder {
        public IntercomService getService() {
            return IntercomService.this;
        }
    }

    private final ICMBinder mBinder = new ICMBinder();
    /**
     * A ConcurrentHashMap lets dispatch iterate while screens add or remove callbacks without a
     * ConcurrentModificationException; it rejects null keys and values.
     */
    private final Map<String, ICallback> mCallbacks = new ConcurrentHashMap<>();
    private TeamMessageService mMessageService;
    private UnreadStack mUnreadStack;
    /**
     * Volatile because setCurrActiveGid writes it on the caller's thread while dispatch reads it
     * on whatever thread the message service calls back on.
     */
    private volatile String mActiveGid;

    @Override
    public void onCreate() {
        super.onCreate();
        mMessageService = MessageServiceUtil.getMessageServiceInstance();
        mUnreadStack = UnreadStack.build(this);
        // Restored from preferences so a recreated service still suppresses hints for the channel
        // last set on screen; the listener is registered only after this and the unread stack
        // exist, so dispatch never sees them unset.
        mActiveGid = PrefsModel.getActiveChannel(this);
        ICallback listener = (ICallback) Proxy.newProxyInstance(ICallback.class.getClassLoader(),
                new Class<?>[]{ICallback.class}, (proxy, method, args) -> dispatch(proxy, method, args));
        mMessageService.addCallback(KEY, listener);
    }

    private Object dispatch(Object proxy, Method method, Object[] args) throws Throwable {
        // Proxy also routes equals, hashCode and toString here; answering them by identity keeps
        // them off the callbacks, and a null returned for hashCode's int would throw a
        // NullPointerException.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return KEY + " listener";
            }
        }
        try {
            // Every registered callback gets the same method and arguments; whatever they return
            // is discarded and the proxy returns null.
            for (ICallback callback : mCallbacks.values()) {
                method.invoke(callback, args);
            }
            // Assumes onMessage takes the gid first and the message second. Example: with
            // mActiveGid "A", a type-1 message for gid "B" is pushed and every callback gets
            // onHintMessage with the whole stack; the same message for "A", or of another type, is
            // not. With mActiveGid null, every non-null gid counts.
            if ("onMessage".equals(method.getName())) {
                TeamICMMessage message = (TeamICMMessage) args[1];
                String gid = (String) args[0];
                if (message != null && gid != null && !gid.equals(mActiveGid) && message.getMsgType() == 1) {
                    mUnreadStack.push(message);
                    for (ICallback callback : mCallbacks.values()) {
                        callback.onHintMessage(mUnreadStack);
                    }
                }
            }
        } catch (InvocationTargetException e) {
            // Rethrows the callback's own exception instead of the reflection wrapper; the
            // callbacks after it and the unread step are skipped for that event.
            throw e.getCause();
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mMessageService.delCallback(KEY);
        mCallbacks.clear();
        super.onDestroy();
    }

    @Override
    public void addCallback(String key, ICallback callback) {
        mCallbacks.put(key, callback);
    }

    @Override
    public void delCallback(String key) {
        mCallbacks.remove(key);
    }

    @Override
    public int getChannels(TeamICMReqChannel reqData) {
        // Each request method hands its payload and its own command number to pushIQMessage and
        // returns that status unchanged; CreateOrJoinModel sends the create, join and
        // invitation-code requests with the same numbers.
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.findlist", reqData, 100);
    }

    @Override
    public int joinChannel(TeamICMReqJoin reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.join", reqData, 101);
    }

    @Override
    public int newChannel(TeamICMReqJoin reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.create", reqData, 102);
    }

    @Override
    public int exitChannel(TeamICMReqExit reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.exit", reqData, 103);
    }

    @Override
    public int getInviteCode(TeamICMReqInvite reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.applyinvitationcode", reqData, 104);
    }

    @Override
    public int getOfflineMessage(TeamICMReqMessage reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.plugins.intercom.getofflinemessage", reqData, 105);
    }

    @Override
    public int setChannelCfg(TeamICMReqSetChannelCfg reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.setprivateconfiguration", reqData, 106);
    }

    @Override
    public int setChannelQuick(TeamICMReqChannelQuick quick) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.plugins.intercom.plus.setquick", quick, 110);
    }

    /** A message the server accepted is stored and shown as one's own, as the team room does. */
    @Override
    public int sendMessage(TeamICMMessage message) {
        int ret = mMessageService.pushIQMessage("com.fenrorex.mpush.team.chat", message, 107);
        // Only a zero status, the queued case, hands the message to addMessage; any other code is
        // returned without storing it.
        if (ret == 0) {
            mMessageService.addMessage(message, false);
        }
        return ret;
    }

    @Override
    public List<TeamICMMessage> getICMMessages(String gid, long startSendTime, int size) {
        // A new database helper per call, reading the local store rather than the message service.
        return new TeamICMMessageDB(this).query(gid, startSendTime, size);
    }

    @Override
    public List<TeamICMChannel> getICMChannels() {
        return new TeamICMChannelDB(this).query();
    }

    @Override
    public TeamICMChannel getICMChannel(String gid) {
        return mMessageService.getICMChannel(gid);
    }

    @Override
    public int setGlobalMute(TeamICMReqGlobalMute mute) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.setglobalmute", mute, 109);
    }

    @Override
    public int setNickName(TeamICMReqNickname nick) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.setserialnumber", nick, 113);
    }

    @Override
    public int setFriendNickName(TeamICMReqNickname nick) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.plugins.intercom.plus.setfriend", nick, 115);
    }

    @Override
    public int setGname(TeamICMReqGname gname) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.team.setgname", gname, 114);
    }

    @Override
    public int getMemberList(TeamICMReqMemberList reqData) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.plugins.intercom.plus.getmembers", reqData, 111);
    }

    @Override
    public int createPrivateChannel(TeamICMReqPrivateChannel req) {
        return mMessageService.pushIQMessage("com.fenrorex.mpush.plugins.intercom.plus.setprivatechat", req, 112);
    }

    @Override
    public int play(TeamICMMessage message) {
        return mMessageService.play(message);
    }

    @Override
    public int translate(TeamICMMessage message) {
        return mMessageService.translate(message);
    }

    /** The channel on screen: its messages raise no unread hint. */
    @Override
    public void setCurrActiveGid(String gid) {
        mActiveGid = gid;
        // Written to preferences as well, for onCreate to restore.
        PrefsModel.setActiveChannel(this, gid);
    }
}
