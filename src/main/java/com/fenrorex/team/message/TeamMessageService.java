/*
 * Keeps a process-wide team chat service that sends request packets through the base message class
 * and turns the replies into stored channels, stored messages and listener callbacks. A request
 * goes out through pushIQMessage, which tags it with a numbered command token and, for most
 * commands, starts a timeout. The reply comes back through onRecvIQPacket, which picks a handler
 * by query string. The handler cancels that command's wait, treats code 8000 as success (0),
 * updates the channel or message database and calls every registered ICallback. A timeout instead
 * reaches setError with code 1006. The handlers share the cached channel list, the last send time
 * per group, the audio flag and the player, and the service must be obtained through newInstance
 * before any of this runs.
 */
package com.fenrorex.team.message;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.fenrorex.intercom.common.ICMUtils;
import com.fenrorex.intercom.common.Intercom;
import com.fenrorex.intercom.common.TeamICMEventMSG;
import com.fenrorex.intercom.common.UnreadStack;
import com.fenrorex.intercom.database.TeamICMChannelDB;
import com.fenrorex.intercom.database.TeamICMMessageDB;
import com.fenrorex.intercom.entity.TeamCreateChannelResponse;
import com.fenrorex.intercom.entity.TeamICMChannel;
import com.fenrorex.intercom.entity.TeamICMMember;
import com.fenrorex.intercom.entity.TeamICMMessage;
import com.fenrorex.intercom.entity.TeamICMOldChannel;
import com.fenrorex.intercom.entity.TeamICMReqChannelQuick;
import com.fenrorex.intercom.entity.TeamICMReqMessage;
import com.fenrorex.intercom.entity.TeamMessageTags;
import com.fenrorex.intercom.model.PrefsModel;
import com.fenrorex.intercom.service.ICMPlayer;
import com.fenrorex.intercom.service.ICallback;
import com.fenrorex.intercom.service.Token;
import com.fenrorex.logger.Logger;
import com.fenrorex.message.BaseMessage;
import com.fenrorex.moui.common.applicationServer.CommonApplication;
import com.fenrorex.moui.common.utils.BaseUtil;
import com.fenrorex.team.evenbus.EvenbusManager;
import com.fenrorex.universal.entity.http.BaseMsg;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.entity.push.Packet;
import com.fenrorex.universal.thread.TimeoutManager;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamMessageService extends BaseMessage {
    /**
     * Set by newInstance and cleared by onDestroy, so the next newInstance after a destroy builds
     * a new service and runs init again.
     */
    private static volatile TeamMessageService mInstance = null;
    /**
     * Holds the application context, not the caller's, because the singleton outlives any single
     * screen.
     */
    private final Context mContext;
    private TeamICMMessageDB mMessageDB;
    private TeamICMChannelDB mChannelDB;
    /**
     * Cache of the stored channels. Most handlers, and getICMChannel, replace it by querying
     * mChannelDB again, so changes made straight to the list last only until the next reload.
     */
    private List<TeamICMChannel> mChannels;
    private Map<String, List<TeamICMMessage>> mMessages;
    /**
     * Read once from preferences in initChannels. This class never changes it afterwards.
     */
    private String mActiveGid;
    /**
     * Filled only by addMessage, so after a restart the map is empty and the first live message of
     * each group gets no time row.
     */
    private Map<String,Long> lastMessage;//最后说话的Msg Key:GID Value:发送时间
    /**
     * A concurrent map, so listeners can be added or removed while a handler is iterating over
     * them.
     */
    private Map<String,ICallback> mCallbacks = null;//注册回调监听
    /**
     * Reset to 0 in init and raised by getSession, so the first token carries session 1.
     */
    private AtomicInteger mSession = new AtomicInteger();//记录消息流水
    private TimeoutManager<Token> timeoutManager;//超时控制
    private boolean isAudioEnabled;//播放
    private ICMPlayer mPlayer;
    //未读消息池
    private UnreadStack mUnreadStack;
    private TeamMessageService(@NotNull Context context){
        super(context);
        // The caller's context is used only through its application context.
        mContext = context.getApplicationContext();
        // Registers with the event bus before init runs, so onEventBusMSG checks mPlayer for null
        // before it uses it.
        EvenbusManager.newInstance().register(this);
        init();
    }
    /**
     * Double-checked lazy singleton; the field is volatile, so no thread sees a half-built
     * instance. The context is used only when the instance is first made. Later calls ignore it
     * and may pass null.
     */
    public static TeamMessageService newInstance(Context context){
        if(mInstance==null){
            synchronized (TeamMessageService.class){
                if(mInstance==null){
                    mInstance = new TeamMessageService(context);
                }
            }
        }
        return mInstance;
    }

    /***
     * 初始化 ：初始化基本信息，语音播放器，讨论组，消息池，超时控制
     */
    private void init(){
        // The order matters: the callback map and the player exist before the channel and message
        // stores are opened, and the timeout manager comes last because only requests use it.
        mSession.set(0);
        mCallbacks = new ConcurrentHashMap<>();
        mUnreadStack = UnreadStack.build(mContext);
        mPlayer = new ICMPlayer();
        mPlayer.start();
        //设置播放标志
        isAudioEnabled = PrefsModel.isAudioEnabled(mContext);
        initChannels();
        initMessages();
        initTimeoutManager();
    }
    //添加监听器
    public void addCallback(String tag,ICallback callback){
        // A second listener added under the same tag replaces the first.
        mCallbacks.put(tag,callback);
    }
    //获取返回监听接口
    public ICallback getCallBack(String tag){
        // Returns null when no listener is registered under the tag.
        return mCallbacks.get(tag);
    }
    //清除监听器
    public void delCallback(String tag){
        mCallbacks.remove(tag);
    }
    /***
     * 初始化讨论组
     */
    private void initChannels(){
        mChannelDB = new TeamICMChannelDB(mContext);
        // Loads every stored channel into the cache once at start-up.
        mChannels = mChannelDB.query();
        //获取当前用户选中的讨论组
        mActiveGid = PrefsModel.getActiveChannel(mContext);
    }
    /***
     * 初始化消息池
     */
    private void initMessages(){
        mMessageDB = new TeamICMMessageDB(mContext.getApplicationContext());
        lastMessage = new ConcurrentHashMap<>();
    }
    //请求超时后通知对应的回调
    private void initTimeoutManager(){
        // Every token whose wait runs out becomes an error with code 1006 for the listeners of
        // that token's command.
        timeoutManager = new TimeoutManager<Token>(new TimeoutManager.ICallback<Token>() {
            @Override
            public void onTimeout(Token o) {
                // The token still carries its command and any tags, so setError can pick the right
                // callback.
                setError(o,1006);
            }
        });
    }
    /**
     * Sends a failure to every listener through the callback that matches the token's command.
     * Commands 100–116 are handled. Any other command is dropped without notice.
     */
    private void setError(Token token,int error){
        if(mCallbacks==null ||token==null){return;}
        int command = token.getCommand();
        TeamMessageTags tags = token.getTags();
        switch (command){
            case 100:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onChannels(error,null);
                }
                break;
            case 101:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onJoinChannel(error,null);
                }
                break;
            case 102:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onNewChannel(error,null);
                }
                break;
            case 103:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onExitChannel(error,null);
                }
                break;
            case 104:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onGetInvite(error,null);
                }
                break;
            case 105:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onOfflineMessage(error,null);
                }
                break;
            case 106:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onSetChannelCfg(error,null);
                }
                break;
            case 107:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onSendMessage(error);
                }
                break;
            case 108:
                // Builds a minimal message from the token's tags so that translation listeners can
                // tell which message failed, using the group and unique id that translate stored.
                // Without tags they get null.
                TeamICMMessage message = null;
                if(tags!=null) {
                    message = new TeamICMMessage();
                    message.setGid(tags.getGid());
                    message.setUniqueId(tags.getUniqueId());
                }
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onTranslate(error,message);
                }
                break;
            case 109:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onGlobalMute(error);
                }
                break;
            case 110:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onSetChannelQuick(error,false);
                }
                break;
            case 111:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onMemberList(error,null);
                }
                break;
            case 112:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onPrivateChannel(error,null);
                }
                break;
            case 113:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onSetNickname(error);
                }
                break;
            case 114:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onSetGname(error);
                }
                break;
            case 115:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onSetFriendNickname(error);
                }
                break;
            case 116:
                for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                    entry.getValue().onDisslutionTeam(error);
                }
                break;
        }
    }

    /** Once the push connection is up, asks for the messages sent while this device was offline. */
    public void onConnected() {
        TeamICMReqMessage req = new TeamICMReqMessage();
        req.setDeviceId(ICMUtils.getDeviceId(mContext));
        pushIQMessage("com.fenrorex.mpush.plugins.intercom.getofflinemessage", req, 105);
    }

    /**
     * Sends each reply to its handler by exact query string, and a query it does not know is
     * ignored. Each TypeToken names the body type its handler reads. Most replies are BaseReply
     * objects with a typed body, but the chat receive query is parsed as a BaseMsg, and the
     * channel list and chat replies use a raw BaseReply whose body is turned into objects later.
     */
    public void onRecvIQPacket(@Nullable Packet<?> packet) {
        String query = packet.getQuery();
        Object obj = packet.getBody();
        Type type;
        BaseReply reply;
        // The channel list reply feeds handlerChannles, which cancels command 100.
        if("com.fenrorex.mpush.team.findlist".equals(query)){
            type = new TypeToken<BaseReply>() {}
                    .getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerChannles(reply);
        }else if("com.fenrorex.mpush.team.chat".equals(query)) {
            type = new TypeToken<BaseReply>() {}
                    .getType();
            reply = (BaseReply) parserBody(obj, type);
            handlerSendMessage(reply);
        }else if("com.fenrorex.mpush.team.create".equals(query)){
            type = new TypeToken<BaseReply<TeamCreateChannelResponse>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerCreateChannel(reply);
        }else if("com.fenrorex.mpush.team.exit".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerExitChannel(reply);
        }else if("com.fenrorex.mpush.team.applyinvitationcode".equals(query)){
            type = new TypeToken<BaseReply<TeamCreateChannelResponse>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerGetInvita(reply);
        }else if("com.fenrorex.mpush.team.join".equals(query)){
            type = new TypeToken<BaseReply<TeamCreateChannelResponse>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerJoinChannel(reply);
        }else if("com.fenrorex.mpush.team.setprivateconfiguration".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerSetChannelCfg(reply);
        }else if("com.fenrorex.mpush.plugins.intercom.getofflinemessage".equals(query)) {
            type = new TypeToken<BaseReply<List<TeamICMMessage>>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handlerGetMessage(reply);
        }else if("com.fenrorex.mpush.team.chat.receive".equals(query)){
            type = new TypeToken<BaseMsg<TeamICMMessage>>() {}.getType();
            BaseMsg msg = (BaseMsg) parserBody(obj, type);
            handlerRecvMessage(msg);
        }else if("com.fenrorex.mpush.plugins.intercom.realtimepush".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handlerRefreshChannel(reply);
        }else if("com.fenrorex.mpush.plugins.intercom.plus.recognitiontranslation".equals(query)){
            type = new TypeToken<BaseReply<TeamICMMessage>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handlerTranslate(reply);
        }else if("com.fenrorex.mpush.team.setglobalmute".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handleGlobalMute(reply);
        }else if("com.fenrorex.mpush.plugins.intercom.plus.setquick".equals(query)){
            type = new TypeToken<BaseReply<TeamICMReqChannelQuick>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handleChannelQuick(reply);
        }else if("com.fenrorex.mpush.team.setserialnumber".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handleNickname(reply);
        }else if("com.fenrorex.mpush.plugins.intercom.plus.setfriend".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handleFriendNickname(reply);
        }else if("com.fenrorex.mpush.team.setgname".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handleGname(reply);
        }else if("com.fenrorex.mpush.plugins.intercom.plus.getmembers".equals(query)){
            type = new TypeToken<BaseReply<List<TeamICMMember>>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handleMemberList(reply);
        }else if("com.fenrorex.mpush.plugins.intercom.plus.setprivatechat".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>() {}.getType();
            reply = (BaseReply) parserBody(obj, type);
            handlePrivateChannel(reply);
        }else if("com.fenrorex.mpush.team.dissolution".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerDissTeam(reply);
        }else if("com.fenrorex.mpush.team.setgname.reply".equals(query)){
            type = new TypeToken<BaseReply<TeamICMOldChannel>>(){}.getType();
            reply = (BaseReply) parserBody(obj,type);
            handlerNotifyMember(reply);
        }

    }

    public void onRecvMessagePacket(@Nullable Packet<?> packet) {
    }

    public void onRecvPushPacket(@Nullable Packet<?> packet) {
    }

    /**
     * Clears the listeners and the singleton reference, so later replies find no listeners and the
     * next newInstance starts a fresh service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EvenbusManager.newInstance().unregister(this);
        mCallbacks.clear();
        mInstance = null;
    }

    /**
     * The in-memory list is reloaded from the stored channels afterwards, so it loses only a
     * dissolved team. It uses its own DB objects built on the application context, not mChannelDB
     * and mMessageDB.
     */
    private void handlerDissTeam(BaseReply<TeamICMOldChannel> data){
        if(null!=data){
            int ret = data.getCode();
            // Code 8000 counts as success and becomes 0 before anything else looks at the code.
            if(ret == 8000){ ret = 0;}
            timeoutManager.cancel(new Token(116));
            if(ret==0){
                TeamICMChannelDB channelDB = new TeamICMChannelDB(CommonApplication.getmApplication());
                TeamICMMessageDB messageDB = new TeamICMMessageDB(CommonApplication.getmApplication());
                TeamICMChannel channel = channelDB.query(data.getBody().getGid());
                if(null!=channel){
                    // The channel row and all its messages are deleted together, and only when the
                    // group is found in storage.
                    channelDB.delete(channel.getGid());
                    messageDB.deleteChannel(channel.getGid());
                }
            }
            // The cache is reloaded even on failure, before listeners hear the result.
            mChannels = mChannelDB.query();
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onDisslutionTeam(ret);
            }
        }
    }
    /**
     * Handles the group name update push. On success it copies only the new name onto the stored
     * channel through a fresh DB object. The cache is not reloaded here, and listeners get the
     * converted channel, or null on failure.
     */
    private void handlerNotifyMember(BaseReply<TeamICMOldChannel> data){
        TeamICMChannel channel;
        if(null!=data){
            channel = null;
            int ret = data.getCode();
            // Code 8000 counts as success, as in every handler here.
            if(ret == 8000){ ret = 0;}
            if(ret==0){
                channel = ICMUtils.oldChannelConvertNewChannel(data.getBody());
                if(null!=channel){
                    TeamICMChannelDB channelDB = new TeamICMChannelDB(CommonApplication.getmApplication());
                    TeamICMChannel ichannel = channelDB.query(channel.getGid());
                    if(null!=ichannel) {
                        ichannel.setGname(channel.getGname());
                        channelDB.update(ichannel);
                    }
                }

            }
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onTeanNameUpdateNotify(ret,channel);
            }
        }

    }

    /**
     * 语音翻译
     * */
    private void handlerTranslate(BaseReply<TeamICMMessage> body){
        // Cancels the wait for command 108. On success it stores the translated target text on the
        // message with the same unique id, if that message is stored. Listeners always get the
        // reply body, even when the code is an error.
        if(body!=null){
            int ret = body.getCode();
            timeoutManager.cancel(new Token(108));
            if(ret == 8000){ ret = 0;}
            if(ret == 0){
                TeamICMMessage msg = body.getBody();
                if(msg!=null){
                    // Only the target field is copied, so all other stored fields of the message
                    // are kept.
                    TeamICMMessage stored = mMessageDB.queryById(msg.getUniqueId());
                    if(stored!=null){
                        stored.setTarget(msg.getTarget());
                        mMessageDB.update(stored);
                    }
                }
            }
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onTranslate(ret,body.getBody());
            }
        }
    }

    /**
     *  语音静音
     */
    private void handleGlobalMute(BaseReply<TeamICMOldChannel> body){
        // Cancels the wait for command 109. Only the success code 8000 flips the stored audio
        // preference, from on to off or from off to on. Any other code is passed to listeners
        // unchanged.
        if(body!=null){
            int ret = body.getCode();
            timeoutManager.cancel(new Token(109));
            if(ret == 8000){
                ret = 0;
                // Toggles what is stored in preferences instead of taking a value from the reply,
                // so two successful replies in a row leave the setting where it began.
                PrefsModel.setAudioEnabled(BaseUtil.getApplicationContext(),
                        !PrefsModel.isAudioEnabled(BaseUtil.getApplicationContext()));
            }
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onGlobalMute(ret);
            }
        }
    }

    /**
     * Cancels the wait for command 110. It stores the new quick flag on the channel named in the
     * reply and tells listeners the flag, which stays false on failure or when the channel is not
     * stored.
     */
    private void handleChannelQuick(BaseReply<TeamICMReqChannelQuick> body) {
        if(body!=null){
            int ret = body.getCode();
            boolean isquick = false;
            // Any reply, success or error, ends the wait.
            timeoutManager.cancel(new Token(110));
            if(ret == 8000){
                ret = 0;
                if(body.getBody()!=null) {
                    TeamICMChannel channel = mChannelDB.query(body.getBody().getGid());
                    if (channel != null) {
                        // A reply isquick of 0 sets the channel's quick flag to true, and any
                        // other value sets it to false.
                        isquick = body.getBody().getIsquick() == 0;
                        channel.setQuick(isquick);
                        // The timestamp is set to now so the stored row records when it last
                        // changed.
                        channel.setTimestamp(System.currentTimeMillis());
                        mChannelDB.insertOrUpdate(channel);
                    }
                }
            }
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onSetChannelQuick(ret,isquick);
            }
        }
    }

    /**
     * Cancels the wait for command 115 and passes only the result code on. Nothing is stored.
     */
    private void handleFriendNickname(BaseReply<TeamICMOldChannel> body) {
        if(body!=null){
            int ret = body.getCode();
            timeoutManager.cancel(new Token(115));
            if(ret == 8000){ ret = 0;}
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onSetFriendNickname(ret);
            }
        }
    }

    /**
     * Cancels the wait for command 113 and passes only the result code on. Nothing is stored.
     */
    private void handleNickname(BaseReply<TeamICMOldChannel> body) {
        if(body!=null){
            int ret = body.getCode();
            timeoutManager.cancel(new Token(113));
            if(ret == 8000){ ret = 0;}
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onSetNickname(ret);
            }
        }
    }

    /**
     * Cancels the wait for command 114. On success it writes the new group name onto the stored
     * channel with a fresh timestamp. The cache is not reloaded.
     */
    private void handleGname(BaseReply<TeamICMOldChannel> body) {
        if(body!=null){
            int ret = body.getCode();
            timeoutManager.cancel(new Token(114));
            if(ret == 8000){ ret = 0;}
            TeamICMOldChannel old = body.getBody();
            if(old!=null && ret==0){
                TeamICMChannel channel = mChannelDB.query(old.getGid());
                if(channel!=null){
                    channel.setTimestamp(System.currentTimeMillis());
                    channel.setGname(old.getGname());
                    mChannelDB.insertOrUpdate(channel);

                }
            }
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onSetGname(ret);
            }
        }
    }

    /**
     * A null reply gives listeners code 1002 and no member list, and nothing is cancelled.
     * Otherwise the reply's list is passed on as it came.
     */
    private void handleMemberList(BaseReply<List<TeamICMMember>> body) {
        int ret = 1002;
        if(body!=null){
            ret = body.getCode();
            timeoutManager.cancel(new Token(111));
            if(ret ==8000){ ret = 0;}
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onMemberList(ret,body != null ? body.getBody() : null);
        }
    }

    /**
     * On success stores the channel from the reply as type 1; listeners get it, or null on failure.
     */
    private void handlePrivateChannel(BaseReply<TeamICMOldChannel> body) {
        if(body!=null) {
            int ret = body.getCode();
            // Cancels the wait for command 112.
            timeoutManager.cancel(new Token(112));
            if (ret == 8000) {
                ret = 0;
            }
            TeamICMOldChannel old = body.getBody();
            TeamICMChannel channel = null;
            if(old!=null && ret==0){
                channel = ICMUtils.oldChannelConvertNewChannel(old);
                if(channel!=null){
                    // The stored row gets a current timestamp as well as type 1.
                    channel.setTimestamp(System.currentTimeMillis());
                    channel.setType(1);
                    mChannelDB.insertOrUpdate(channel);

                }
            }
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onPrivateChannel(ret,channel);
            }
        }
    }

    /***
     * 更新讨论组配置
     * @param body
     */
    private void handlerRefreshChannel(BaseReply<TeamICMOldChannel> body){
        // Updates only the member count of a stored group, then reloads the cache and notifies
        // through onChannels. Listeners then also get onSetChannelCfg with the reply body, so this
        // is not told apart from handlerSetChannelCfg by callback.
        TeamICMOldChannel oldChannel = null;
        int ret = 1002;
        if(body!=null){
            ret = body.getCode();
            if(ret == 8000){ ret = 0;}
        }
        // ret becomes 0 only after body was found non-null, so body can be read here.
        if(ret == 0) {
            oldChannel = body.getBody();
            if(oldChannel!=null) {
                TeamICMChannel newChannel = getICMChannel(oldChannel.getGid());
                if (newChannel != null) {
                    //更新讨论组的count
                    newChannel.setCount(oldChannel.getCount());
                    mChannelDB.insertOrUpdate(newChannel);
                }
                refreshChannels();
            }
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onSetChannelCfg(ret,oldChannel);
        }
    }

    /***
     * 获取一个讨论组
     * @param gid
     * @return
     */
    public TeamICMChannel getICMChannel(String gid){
        // Reloads the whole cache from storage on each call, so every caller also refreshes
        // mChannels. It returns the first channel with a non-empty gid equal to the one asked for.
        // A null or unknown gid gives null.
        mChannels = mChannelDB.query();
        if(mChannels!=null){
            for(TeamICMChannel channel : mChannels){
                String channelGid = channel.getGid();
                if(!TextUtils.isEmpty(channelGid) && channelGid.equals(gid)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /***
     * 获取讨论组
     * @param reply
     */
    private void handlerChannles(BaseReply reply){
        // A null reply gives code 1002 and leaves the cache as it was.
        int ret = 1002;
        if(reply!=null){
            ret = reply.getCode();
            timeoutManager.cancel(new Token(100));
            if(ret == 8000){ ret = 0;}
            //更新数据库
            if(ret==0){
                // Converts the raw reply body to JSON and back into channel objects, because the
                // body type was not fixed when the packet was parsed.
                List<TeamICMChannel> list = JSON.parseArray(JSON.toJSONString(reply.getBody()),TeamICMChannel.class);
                // An empty list, or a list whose first entry is null, leaves the cache and storage
                // unchanged while listeners still get the old cache with code 0.
                if(null!=list && list.size()>0) {
                    TeamICMChannel newChannel = list.get(0);
                    if (newChannel != null) {
                        mChannels = list;
                        //刷新时间戳
                        setChannalsTimestamp(mChannels);
                        mChannelDB.insert(mChannels);
                        //更新PrefModel
                        updateGlobalMute(newChannel.getMute());
                    }
                }
            }
            //去掉Timeout的任务
            timeoutManager.cancel(new Token(100));
        }
        // Listeners get the cache, which after a failed reply is the list from before the request.
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onChannels(ret,mChannels);
        }
    }

    /***
     * 设置讨论组时间戳
     * @param list
     */
    private void setChannalsTimestamp(List<TeamICMChannel> list){
        // For each new channel it keeps the timestamp of the stored channel with the same gid.
        // Channels with a null gid, or no stored match, keep their own timestamp.
        if(list!=null) {
            List<TeamICMChannel> stored = mChannelDB.query();
            if(stored!=null) {
                for (TeamICMChannel channel : list) {
                    for (TeamICMChannel old : stored) {
                        if (channel.getGid()!=null && channel.getGid().equals(old.getGid())) {
                            channel.setTimestamp(old.getTimestamp());
                        }
                    }
                }
            }
        }
    }

    /***
     * 更新全局静音设置
     * @param mute
     */
    private void updateGlobalMute(int mute){
        // Writes preferences only: 0 turns audio on, 1 turns it off and any other value leaves the
        // setting alone. isAudioEnabled is not changed here.
        if(mute == 0){
            PrefsModel.setAudioEnabled(BaseUtil.getApplicationContext(),true);
        }else if(mute == 1){
            PrefsModel.setAudioEnabled(BaseUtil.getApplicationContext(),false);
        }
    }
    /***
     * 发送讨论组消息
     * @param reply
     */
    private void handlerSendMessage(BaseReply reply){
        // Command 107 never starts a timeout in pushIQMessage, so this cancel is the only tie
        // between the reply and its token. A null reply gives code 1002.
        int ret = 1002;
        if(reply!=null){
            ret = reply.getCode();
            if(ret == 8000){ ret = 0;}
            timeoutManager.cancel(new Token(107));
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onSendMessage(ret);
        }
    }
    /***
     * 创建讨论组
     * @param reply
     */
    private void handlerCreateChannel(BaseReply<TeamCreateChannelResponse> reply){
        // On success it sets an expiry on the reply, stores the new channel and reloads the cache.
        // Listeners hear onChannels before onNewChannel with the reply, which stays null on
        // failure.
        int ret = 1002;
        TeamCreateChannelResponse response = null;
        if(reply!=null) {
            ret = reply.getCode();
            timeoutManager.cancel(new Token(102));
            if(ret == 8000){ ret = 0;}
            if(ret == 0) {
                response = reply.getBody();
                if(response!=null) {
                    // Validity is in seconds. For example, a validity of 600 gives an expiry
                    // 600000 ms after now.
                    response.setTimestamp(System.currentTimeMillis() + (response.getValidity() * 1000L));
                    TeamICMChannel channel = ICMUtils.convertChreateChannelResponseToICMChannel(response);
                    if (channel != null) {
                        // The channel's own timestamp is the time of storing, not the invite
                        // expiry set on the response.
                        channel.setTimestamp(System.currentTimeMillis());
                        mChannelDB.insertOrUpdate(channel);
                        // This add is replaced at once, because refreshChannels reloads the whole
                        // list from storage.
                        mChannels.add(channel);
                        refreshChannels();
                    }
                }
            }
            timeoutManager.cancel(new Token(102));
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onNewChannel(ret,response);
        }
    }
    /***
     * 退出讨论组
     * @param reply
     */
    private void handlerExitChannel(BaseReply<TeamICMOldChannel> reply){
        // On success it deletes the group's messages and then its channel row, reloads the cache
        // and notifies onChannels before onExitChannel. On failure listeners get a null channel.
        int ret = 1002;
        TeamICMOldChannel oldChannel = null;
        if(reply!=null) {
            ret = reply.getCode();
            if(ret == 8000){ ret = 0;}
            timeoutManager.cancel(new Token(103));
            if(ret == 0){
                oldChannel = reply.getBody();
                if(oldChannel!=null) {
                    mMessageDB.deleteChannel(oldChannel.getGid());
                    mChannelDB.delete(oldChannel.getGid());
                    refreshChannels();
                }
            }
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onExitChannel(ret,oldChannel);
        }
    }

    /***
     * 从本地数据库刷新讨论组到内存并通知监听器
     */
    private void refreshChannels(){
        // Always reports code 0, and listeners get the freshly loaded list, which may be null if
        // the query returns null.
        mChannels = mChannelDB.query();
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onChannels(0,mChannels);
        }
    }

    /***
     * 返回邀请码
     * @param reply
     */
    private void handlerGetInvita(BaseReply<TeamCreateChannelResponse> reply){
        // Cancels the wait for command 104. On success it gives the reply an expiry time, as
        // handlerCreateChannel does, and copies the code and validity onto the stored group.
        int ret = 1002;
        TeamCreateChannelResponse channel = null;
        if(reply!=null) {
            ret = reply.getCode();
            timeoutManager.cancel(new Token(104));
            if(ret == 8000){ ret = 0;}
            if(ret == 0) {
                channel = reply.getBody();
                if(channel!=null) {
                    // The expiry is now plus validity seconds, so a validity of 300 expires 300000
                    // ms from now.
                    channel.setTimestamp(System.currentTimeMillis() + (channel.getValidity() * 1000L));
                    // The team keeps its last code, issued now, for the next invite screen.
                    TeamICMChannel team = getICMChannel(channel.getGid());
                    if (team != null) {
                        team.setInvitationCode(channel.getInvitationCode());
                        team.setValidity(channel.getValidity());
                        team.setTimestamp(System.currentTimeMillis());
                        mChannelDB.update(team);
                    }
                }
            }
            timeoutManager.cancel(new Token(104));
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onGetInvite(ret,channel);
        }
    }
    /***
     * 加入讨论组
     * @param reply
     */
    private void handlerJoinChannel(BaseReply<TeamCreateChannelResponse> reply){
        // Like handlerCreateChannel but without setting an expiry on the response. The converter
        // gets the response even if it is null, and a null channel from it skips storing.
        // Listeners hear onChannels before onJoinChannel.
        int ret = 1002;
        TeamCreateChannelResponse response = null;
        if(reply!=null) {
            ret = reply.getCode();
            timeoutManager.cancel(new Token(101));
            if(ret == 8000){ ret = 0;}
            if(ret == 0) {
                response = reply.getBody();
                TeamICMChannel channel = ICMUtils.convertChreateChannelResponseToICMChannel(response);
                if (channel != null) {
                    channel.setTimestamp(System.currentTimeMillis());
                    mChannelDB.insertOrUpdate(channel);
                    mChannels.add(channel);
                    refreshChannels();
                }
            }
            timeoutManager.cancel(new Token(101));
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onJoinChannel(ret,response);
        }
    }

    /***
     * 配置语言
     * @param reply
     */
    private void handlerSetChannelCfg(BaseReply<TeamICMOldChannel> reply){
        // Cancels the wait for command 106. On success it copies the language and mute values onto
        // the stored channel, then reloads and reports the cache. Listeners get the reply body, or
        // null on failure.
        int ret = 1002;
        TeamICMOldChannel oldChannel = null;
        if(null!=reply){
            ret = reply.getCode();
            if(ret == 8000){ ret = 0;}
            timeoutManager.cancel(new Token(106));
            if(ret == 0){
                oldChannel = reply.getBody();
                if(oldChannel!=null) {
                    TeamICMChannel newChannel = getICMChannel(oldChannel.getGid());
                    if (newChannel != null) {
                        newChannel.setLanguageId(oldChannel.getLanguageId());
                        // This changes only this channel's mute value, which addMessage checks
                        // before playback. The global audio flag is not changed.
                        newChannel.setMute(oldChannel.getMute());
                        mChannelDB.insertOrUpdate(newChannel);
                    }
                    refreshChannels();
                }
            }
        }
        for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
            entry.getValue().onSetChannelCfg(ret,oldChannel);
        }
    }

    /***
     * 接受离线消息
     * @param reply
     */
    private void handlerGetMessage(BaseReply<List<TeamICMMessage>> reply){
        // Success is reported by addOfflineMessage, one callback per group. Only a failure, or a
        // null reply (code 1002), calls onOfflineMessage here, with a null group.
        int ret = 1002;
        List<TeamICMMessage> messages;
        if(null!=reply){
            ret = reply.getCode();
            timeoutManager.cancel(new Token(105));
            if(ret == 8000){ ret = 0;}
            if(ret == 0) {
                messages = reply.getBody();
                // A successful reply whose messages all lack a group id stores nothing and
                // notifies no one.
                addOfflineMessage(messages);
            }
            timeoutManager.cancel(new Token(105));
        }
        if(ret != 0){
            for(Map.Entry<String,ICallback> entry:mCallbacks.entrySet()){
                entry.getValue().onOfflineMessage(ret,null);
            }
        }
    }

    /***
     * 在线接受消息
     * @param body
     */
    private void handlerRecvMessage(BaseMsg<TeamICMMessage> body){
        // Null replies and replies without a message are dropped without notice.
        if(body!=null){
            TeamICMMessage message = body.getBody();
            if(message!=null){
                this.addMessage(message,true);
            }
        }
    }

    /***
     * 添加离线消息
     * @param messages
     * @return
     */
    private boolean addOfflineMessage(List<TeamICMMessage> messages) {
        // Groups the messages by gid, sorts each group by send time and stores them in that order
        // with time rows between. It returns true when at least one group was stored. Messages
        // that are null or have an empty gid are skipped.
        int count = messages == null ? 0 : messages.size();
        if (count <= 0) {
            return false;
        }
        Map<String, List<TeamICMMessage>> revertMap = new HashMap<>();
        for (TeamICMMessage message : messages) {
            String tgid = message != null ? message.getGid() : null;
            if (TextUtils.isEmpty(tgid)) {
                continue;
            }

            List<TeamICMMessage> list = revertMap.get(tgid);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(message);
            revertMap.put(tgid, list);
        }

        boolean result = false;
        for (Map.Entry<String, List<TeamICMMessage>> entry : revertMap.entrySet()) {
            if (entry == null) continue;

            List<TeamICMMessage> messageList = entry.getValue();
            count = messageList == null ? 0 : messageList.size();
            if (count <= 0) continue;

            result = true;
            Collections.sort(messageList, new Comparator<TeamICMMessage>() {
                @Override
                public int compare(TeamICMMessage o1, TeamICMMessage o2) {
                    // Sorting is stable, so messages with the same send time keep the order they
                    // arrived in.
                    return Long.compare(o1.getSendTime(), o2.getSendTime());
                }
            });

            // Starting from 0 means the first message of a group almost always gets a time row
            // before it. For example, messages sent at 1000000 and 1200000 ms give a row before
            // the first, since 1000000 - 0 is at least 300000, and none before the second, since
            // the gap is only 200000.
            long time = 0;
            for (int p = 0; p < count; p++) {
                TeamICMMessage icmmsg = messageList.get(p);
                long ptime = icmmsg.getSendTime() - time;
                // 与上一条相隔5分钟以上时插入时间戳消息
                if (ptime >= 300000L) {
                    TeamICMMessage timeRow = new TeamICMMessage();
                    // The time row takes the send time and group of the message that follows it,
                    // and is marked as type 2.
                    timeRow.setSendTime(icmmsg.getSendTime());
                    timeRow.setGid(icmmsg.getGid());
                    timeRow.setMsgType(2);
                    mMessageDB.insert(timeRow);
                }
                time = icmmsg.getSendTime();
                mMessageDB.insert(icmmsg);
            }
            for (Map.Entry<String, ICallback> listener : mCallbacks.entrySet()) {
                // Each group is announced once, with code 0, after all of its rows are stored.
                listener.getValue().onOfflineMessage(0, messageList.get(0).getGid());
            }
        }
        return result;
    }
    /***
     * 添加获取消息
     * @param msg
     * @param isRecv
     */
    public void addMessage(TeamICMMessage msg, boolean isRecv){
        // Stores one live message, received or sent by this user, and tells listeners. If the last
        // message of the group was at least five minutes ago, a time row goes in first. Listeners
        // get that row through addTimeMessage before the message itself.
        final String gid = msg.getGid();
        if(isTimeout(gid)) {
            this.addTimeMessage(gid, msg.getSendTime());
        }
        //设置消息类型：接收或发送
        if(isRecv){
            // Type 1 marks a received message and type 0 a sent one. Time rows use type 2.
            msg.setMsgType(1);
        }else{
            msg.setMsgType(0);
        }
        // Records the message's own send time, not the local clock, so the next isTimeout check
        // compares the current time with this send time.
        lastMessage.put(gid,msg.getSendTime());
        mMessageDB.insert(msg);
        //播放
        if(isRunning() && isAudioEnabled && isRecv){
            // Audio plays only for received messages while the intercom runs, and only when the
            // message's own stored channel has its voice on.
            TeamICMChannel channel = getICMChannel(gid);
            // A channel that is not stored never plays.
            if(channel!=null && channel.getMute()==0) {
                mPlayer.addPlaylist(msg);
            }
        }
        for(Map.Entry<String,ICallback> callback : mCallbacks.entrySet()){
            callback.getValue().onMessage(gid,msg);
        }
    }
    /***
     * 是否运行中
     * @return
     */
    private boolean isRunning(){
        return Intercom.build().isRunning();
    }
    /***
     * 是否大于5分钟，显示时间戳
     */
    private boolean isTimeout(String gid){
        // Compares the local clock with the send time recorded for the group, so a group with no
        // recorded message never gets a time row. For example, a last message at T and a check at
        // T + 360000 gives true.
        boolean isTime = false;
        Long time = lastMessage.get(gid);
        if(time!=null && (System.currentTimeMillis()-time) >= 300000L) {
            isTime = true;
        }
        return isTime;
    }
    /***
     * 添加时间戳
     */
    private void addTimeMessage(String gid,long sendtime){
        // The row gets the coming message's send time, and its id is filled in only when the
        // insert returns one.
        TeamICMMessage timeRow = new TeamICMMessage();
        timeRow.setSendTime(sendtime);
        timeRow.setGid(gid);
        timeRow.setMsgType(2);
        Long id = mMessageDB.insert(timeRow);
        if(id!=null) {
            timeRow.setId(id);
        }
        for(Map.Entry<String,ICallback> callback : mCallbacks.entrySet()){
            callback.getValue().onMessage(gid,timeRow);
        }
    }

    /**
     * Each call takes a new session number for its token. A 0 result from sendIQMessage starts the
     * token's timeout, except for command 107. Any other result is reported at once to the
     * command's listeners through setError and returned to the caller.
     */
    public <T> int pushIQMessage(String query,T body,int command){
        // The starting 10003 is always replaced by the result of sendIQMessage.
        int ret = 10003;
        Token token = new Token(command,getSession());
        ret = sendIQMessage(query,body);
        if(ret==0){
            if(107!=token.getCommand()){
                timeoutManager.addTask(token,token.getTimeoutMs());
            }
        }else{
            setError(token,ret);
            Logger.w("team_module:send push error : "+ret);
        }
        return ret;
    }

    /**
     * Same as the command overload, but the caller builds the token, so it can carry tags and its
     * own timeout, as translate does. The session counter is not used here.
     */
    public <T> int pushIQMessage(String query,T body,Token token){
        int ret = 10003;
        ret = sendIQMessage(query,body);
        if(ret==0){
            if(107!=token.getCommand()){
                timeoutManager.addTask(token,token.getTimeoutMs());
            }
        }else{
            setError(token,ret);
            Logger.w("team_module:send push error : "+ret);
        }
        return ret;
    }

    public <T> void pushMsgMessage(String query,T body){
    }

    public <T> void pushPushMessage(String query,T body){
    }

    private int getSession(){
        // Thread-safe increment, so tokens sent at the same time never share a session number.
        return mSession.incrementAndGet();
    }

    /**
     * Stops whatever is queued and plays only this message. It does not check the audio flag, the
     * intercom state or the channel's mute value, and it always returns 0.
     */
    public int play(TeamICMMessage message) {
        mPlayer.stopAndClear();
        mPlayer.addPlaylist(message);
        return 0;
    }

    /**
     * The tags store the message's group and unique id so that a timeout error can still name the
     * message (see setError, command 108). The 30 second timeout is set on the token before
     * sending.
     */
    public int translate(TeamICMMessage body){
        TeamMessageTags tags = new TeamMessageTags();
        tags.setGid(body.getGid());
        tags.setUniqueId(body.getUniqueId());
        Token token = new Token(108,tags);
        token.setTimeoutMs(30*1000);
        return pushIQMessage("com.fenrorex.mpush.plugins.intercom.plus.recognitiontranslation",body,token);
    }
    @Subscribe
    public void onEventBusMSG(TeamICMEventMSG ev){
        // Session 1 carries the new audio flag and session 4 a pause flag. Both contents must be
        // Boolean values for the casts to work, and other sessions are ignored.
        int session = ev.getSession();
        switch (session) {
            case 1:
                isAudioEnabled = (boolean) ev.getContent();
                // Turning audio off also empties the player's queue, so queued messages do not
                // play when audio is turned back on.
                if (!isAudioEnabled && mPlayer!= null) {
                    mPlayer.stopAndClear();
                }
                break;
            case 4:
                boolean pause = (boolean) ev.getContent();
                if (mPlayer != null) {
                    if (pause) {
                        mPlayer.pause();
                    } else {
                        mPlayer.resume();
                    }
                }
                break;
            }
    }
}
