/*
 * Runs a team chat room screen by passing user actions from the view to a TeamChatRoomModel and
 * turning the model's callback events back into view updates. Incoming messages and translation
 * results come in through the callback object. They are applied to mMessages, which was handed to
 * the ICMChatAdapter, mostly inside mHandler posts, so those list and adapter changes run on the
 * looper of the thread that built the presenter. The view is held weakly and each call through it
 * is skipped once it is gone. queryTeamList decides leader, and backTeam uses leader to choose
 * between dissolving the team and leaving it.
 */
package com.fenrorex.team.activity.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.fenrorex.intercom.R
import com.fenrorex.intercom.common.EventBusHelper
import com.fenrorex.intercom.common.EventMessage
import com.fenrorex.intercom.common.ICMUtils
import com.fenrorex.intercom.common.Intercom
import com.fenrorex.intercom.common.UnreadStack
import com.fenrorex.intercom.database.TeamICMMessageDB
import com.fenrorex.intercom.entity.TeamCreateChannelResponse
import com.fenrorex.intercom.entity.TeamICMChannel
import com.fenrorex.intercom.entity.TeamICMChannelResponse
import com.fenrorex.intercom.entity.TeamICMMember
import com.fenrorex.intercom.entity.TeamICMMessage
import com.fenrorex.intercom.entity.TeamICMOldChannel
import com.fenrorex.intercom.view.ICMChatAdapter
import com.fenrorex.langcommon.activity.LanguageChoiceActivty
import com.fenrorex.logger.Logger
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.mvp.IPresenter
import com.fenrorex.moui.common.utils.UIUtils
import com.fenrorex.team.activity.chat.ITeamChatRoomContract.ITeamChatRoomPresenter
import com.fenrorex.team.activity.chat.ITeamChatRoomContract.ITeamChatRoomView
import com.fenrorex.team.activity.create_or_join_team.CreateOrJoinTeamActivity
import com.fenrorex.team.activity.user.TeamSetNameActivity
import com.fenrorex.team.callback.ICallBackAdapter
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.NetworkUtils
import com.google.gson.Gson
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

class TeamChatRoomPresenter : ITeamChatRoomPresenter(), IPresenter {

    /**
     * Holds the message most recently passed to onTranslateClick.
     */
    private var mCurrentTranslateMessage: TeamICMMessage? = null
    /**
     * Handed to ICMChatAdapter in settingView. It is cleared and refilled in place rather than
     * reassigned, and every change is followed by an adapter notify call.
     */
    private var mMessages: ArrayList<TeamICMMessage> = ArrayList()
    /**
     * Read from the launching Intent in initData. Its gid keys the history query, the translation
     * filter, the member query and the leave or dissolve request.
     */
    private var team: TeamICMChannel? = null
    /**
     * Stays false until queryTeamList finds this device's member entry, so backTeam sends a leave
     * request until then.
     */
    private var leader = false
    private var view: WeakReference<ITeamChatRoomView>? = null
    private lateinit var chatAdapter: ICMChatAdapter

    /**
     * mHandler is bound in init to the looper of the thread that built the presenter. mContext is
     * the application context, used for strings and the network check.
     */
    private val mHandler: Handler; private val mContext: Context = CommonApplication.getmApplication()

    /**
     * Given to the model in init, and it is the only route by which model results reach this
     * presenter. Members that only call super add nothing of their own.
     */
    private val callback = object : ICallBackAdapter {

        override fun onMemberList(state: Int, members: MutableList<TeamICMMember>?) {
            super.onMemberList(state, members)
        }

        // Handles the outcome of the dissolve request that backTeam sends when leader is true, and
        // hides the loading indicator that backTeam showed.
        override fun onDisslutionTeam(state: Int) {
            // Only state 0 closes the screen; other states leave it open and say so.
            view?.get()?.hideLoading()
            if (state == 0) {
                view?.get()?.finish()
            } else {
                view?.get()?.showMessage(mContext.getString(R.string.prompt_exit_channel_error))
            }
        }

        override fun onSetNickname(state: Int) {
            // 团队设置名字

        }

        /**
         * 同步聊天室设置
         */
        override fun onSetChannelCfg(state: Int, channel: TeamICMOldChannel?) {
            // The state is not checked here. The returned old-style channel is converted, stored
            // in the model, and used to refresh the voice toggle.
            view?.get()?.hideLoading()
            mModel?.setTeam(ICMUtils.oldChannelConvertNewChannel(channel))
            // The view gets true when voice is 0, just as initData passes true when team.mute is
            // 0.
            view?.get()?.setVoice(mModel?.getVoice() == 0)
        }

        override fun onGlobalMute(state: Int) {
            //静音状态更新
            view?.get()?.hideLoading()
        }

        // addMessage makes its list change inside a mHandler post, so the change runs on the
        // handler's looper whichever thread calls this.
        override fun onMessage(gid: String?, message: TeamICMMessage?) {
            // 收到消息
            addMessage(message!!)
        }

        // Drops the result when there is no message, when no team gid is loaded, or when the gid
        // differs from the team's. For example, a team gid "a" and a message gid "b" return early.
        override fun onTranslate(state: Int, message: TeamICMMessage?) {
            // 团队设置翻译

            if (message == null
                || team?.gid.isNullOrEmpty()
                || team?.gid != message.gid
            ) {
                return
            }

            val orig = message.target

            // On success with a non-empty target, the message goes back through
            // mModel.startTranslate before the list is updated. The return value of that call is
            // not checked.
            if (state == 0 && !TextUtils.isEmpty(orig)) {
                mModel.startTranslate(message)
            }

            // The list and the adapter are touched on the handler's thread, as in addMessage.
            mHandler.post { updateMsg(state, message) }
        }

        override fun onTeanNameUpdateNotify(state: Int, team: TeamICMChannel?) {
            // 通知团队名字改变
            super.onTeanNameUpdateNotify(state, team)
        }

        override fun onSetGname(state: Int) {

        }

        override fun onSetChannelQuick(state: Int, quick: Boolean) {
            super.onSetChannelQuick(state, quick)
        }

        override fun onChannel(gid: String?, channel: TeamICMChannelResponse?) {
            super.onChannel(gid, channel)
        }

        override fun onPrivateChannel(state: Int, channel: TeamICMChannel?) {
            super.onPrivateChannel(state, channel)
        }

        override fun onSetFriendNickname(state: Int) {
            super.onSetFriendNickname(state)
        }

        override fun onGetInvite(state: Int, invite: TeamCreateChannelResponse?) {

        }

        override fun onJoinChannel(state: Int, channel: TeamCreateChannelResponse?) {
            super.onJoinChannel(state, channel)
        }

        // On state 0, hands the view a result Intent with the FinishActivity extra set to true.
        // Any other state keeps the screen open and shows the same exit error text used for a
        // failed dissolve.
        override fun onExitChannel(state: Int, channel: TeamICMOldChannel?) {
            view?.get()?.hideLoading()
            if (state == 0) {
                val data = Intent()
                data.putExtra("FinishActivity", true)
                view?.get()?.setResult(data, true)
            } else {
                view?.get()?.showMessage(CommonApplication.getmApplication()
                    .getString(R.string.prompt_exit_channel_error))
            }
        }

        override fun onChannels(state: Int, channels: MutableList<TeamICMChannel>?) {
            super.onChannels(state, channels)
        }

        override fun onNewChannel(state: Int, channel: TeamCreateChannelResponse?) {
            super.onNewChannel(state, channel)
        }

        override fun onSendMessage(state: Int) {
            super.onSendMessage(state)
        }

        override fun onOfflineMessage(state: Int, gid: String?) {
            super.onOfflineMessage(state, gid)
        }

        override fun onCreateMapPen() {
            super.onCreateMapPen()
        }

        override fun onMapPenData() {
            super.onMapPenData()
        }

        override fun onHintMessage(stack: UnreadStack?) {
            super.onHintMessage(stack)
        }

        override fun onSendMsgFailed(msg: String?) {
            super.onSendMsgFailed(msg)
        }
    }

    /**
     * The model and its callback are set up before anything else. Registering on the event bus
     * here is paired with unregistering in onDestroy.
     */
    init {
        // The presenter must be built on a thread that has a Looper. Posts from addMessage,
        // onTranslate and notifyRefresh run on that thread.
        mHandler = Handler(Looper.myLooper())
        mModel = TeamChatRoomModel()
        mModel?.setCallback(callback)
        com.fenrorex.langcommon.util.EventBusHelper.register(this)
    }

    override fun stopRecognizer() {
        mModel.stopRecognizer()
        Logger.i("team_module: stop recognizer")
    }

    /**
     * Without a network, only an error is shown and the model's recognizer is not started. This
     * path goes through mView rather than the weak reference.
     */
    override fun startRecognizer() {
        //判断网络状态
        if (NetworkUtils.hasNetwork(mContext)) {
            mModel.startRecognizer()
            Logger.i("team_module: start recognizer")
        } else {
            mView.showMessage(mContext.getString(R.string.prompt_network_error))
        }
    }

    /**
     * Replaces the list contents with every stored message for the team's gid. It runs on the
     * calling thread and refreshes the whole adapter at once.
     */
    override fun getHistotyChatData() {
        val db = TeamICMMessageDB(CommonApplication.getmApplication())
        val history = db.query(team?.gid)

        mMessages.clear()
        mMessages.addAll(history)
        chatAdapter.notifyDataSetChanged()
    }

    override fun getFirstRecordChatData() = getHistotyChatData()

    /**
     * The intent must carry a team that has a languageId, or the !! below throws. If the nickname
     * is empty, the team's serialNumber is shown as the user's name.
     */
    override fun initData(intent: Intent?) {
        team = intent?.getParcelableExtra("TeamICMChannelResponse")
        view?.get()?.setTeamName(team?.gname)
        mModel?.setTeam(team)

        view?.get()?.setMyName(if (TextUtils.isEmpty(team?.meNickname)) team?.serialNumber else team?.meNickname)

        view?.get()?.setLanguage(ConfigUtils.getLanguage(CommonApplication.getmApplication(), team?.languageId!!)?.name)

        view?.get()?.setAdapter(chatAdapter)
        view?.get()?.setVoice(team?.mute == 0)

        Intercom.build().setRunning(true)
    }

    /**
     * view must be non-null because of the !!. It is stored both weakly and in mView, and a new
     * adapter is built around mMessages.
     */
    override fun settingView(view: ITeamChatRoomView?) {
        this.view = WeakReference(view!!)
        mView = view
        // This must run before initData or getHistotyChatData, since chatAdapter is lateinit.
        chatAdapter = ICMChatAdapter(view, mMessages)
        chatAdapter.setCallback(object : ICMChatAdapter.ICallback {
            override fun onClick(message: TeamICMMessage) {
                mModel.playMessage(message)
            }

            override fun onTranslateClick(message: TeamICMMessage) {

                // startTranslate's return code picks the reaction. Code 0 refreshes the row
                // through the handler.
                mCurrentTranslateMessage = message
                val state = mModel.startTranslate(message)
                when (state) {
                    // 互译接口调用成功
                    0 -> {
                        notifyRefresh(message)
                    }

                    // With 5003, the toast appears only when the message has an audio URL. A
                    // message without one gets no prompt.
                    5003 -> {

                        if (!TextUtils.isEmpty(message.audioUrl)) {
                            UIUtils.showToast(mContext.getString(R.string.prompt_icm_net_error))
                        }
                    }
                    // 其他错误都显示普通错误提示
                    else -> UIUtils.showToast(mContext.getString(R.string.prompt_icm_net_error))
                }
            }
        })
    }

    override fun queryTeamList() {
        mModel?.queryTeamList(team?.gid, object : HttpCallBackDecorate() {
            override fun onSuccess(json: String?) {
                // A body counts as valid only when it parses and code is 8000; a body without a
                // member list sets no leader.
                val mainBean = Gson().fromJson(json , MainPenModel::class.java )
                if(mainBean != null && mainBean.code == 8000){
                    // The view receives the member list as parsed, which may be null.
                    view?.get()?.refreshTeamList(mainBean.body?.teamElectricMember)
                    // Null entries are skipped. leader is taken from the entry whose
                    // memberDeviceId equals this device's id: memberType "0" gives true, while "1"
                    // gives false. If several entries match, the last one wins. With no match,
                    // leader keeps its earlier value.
                    mainBean.body?.teamElectricMember?.filterNotNull()?.forEach {
                        if(it.memberDeviceId == ICMUtils.getDeviceId(CommonApplication.getmApplication())){
                            leader = it.memberType == "0"
                            view?.get()?.leader( leader )
                        }
                    }

                }
            }

            // Both error and failure simply show the message text and leave leader unchanged.
            override fun onError(msg: String?) {
                view?.get()?.showMessage(msg)
            }

            override fun onFail(msg: String?) {
                view?.get()?.showMessage(msg)
            }
        } )
    }

    /**
     * Opens the create-or-join screen in mode 2 and passes along the current team, converted to
     * the response type that screen reads.
     */
    override fun startInvitation() {
        val intent = Intent(CommonApplication.getmApplication(), CreateOrJoinTeamActivity::class.java)
        intent.putExtra("IntercomCreateMode", 2)
        intent.putExtra("TeamICMChannelResponse", ICMUtils.convertICMChannelToCreateChannelResponse(team))
        view?.get()?.launchActivity(intent)
    }

    /**
     * Shows loading before the request. The dissolve and exit callbacks hide it again and act on
     * the result.
     */
    override fun backTeam() {
        view?.get()?.showLoading()
        if (leader) // 解散聊天室
            mModel?.dissolutionTeam(team?.gid)
        else
            mModel?.backTeam(team?.gid)
    }

    override fun sendTextMessage(content: String) {
        mModel?.sendTextMessage(content)
    }

    /**
     * Looks up the list's own copy by uniqueId, because the callback's message may be a different
     * object. target is copied only when non-empty, so earlier text survives an empty result.
     * isTranslating is always cleared.
     */
    private fun updateMsg(state: Int?, message: TeamICMMessage?) {
        message ?: return

        val uniqueId = message.uniqueId
        val appMessage = this.getMessage(uniqueId)

        if (appMessage == null) {
            Logger.w("onTranslate, TeamICMMessage is null")
        } else {
            val dest = message.target
            if (!TextUtils.isEmpty(dest)) {
                appMessage.target = dest
            }
            appMessage.isTranslating = false
            Logger.i("onTranlstate notify data set change. translating = " + appMessage.isTranslating)

            notifyMessage(appMessage)
        }
    }

    /**
     * The adapter returns the changed position. The view scrolls only when that position is the
     * last one; with 10 items, position 9 scrolls and 8 does not.
     */
    override fun notifyMessage(message: TeamICMMessage?) {
        // 刷新UI
        val position = chatAdapter.notifyItemChanged(message)

        // 位移
        if (position == chatAdapter.itemCount - 1) {
            view?.get()?.scrollToBottom()
        }
    }

    /**
     * Linear scan that returns the first entry with a matching uniqueId. An empty id, or an empty
     * list, returns null.
     */
    private fun getMessage(uniqueId: String): TeamICMMessage? {
        if (!TextUtils.isEmpty(uniqueId)) {
            val length = mMessages.size
            if (length > 0) {
                for (i in 0 until length) {
                    val message = mMessages[i]
                    if (message != null
                        && uniqueId == message.uniqueId
                    ) {
                        return message
                    }
                }
            }
        }
        return null
    }

    /**
     * Messages of msgType 2 are appended without a row notification or a scroll. Others scroll
     * when within 6 of the view's bottom position: with 20 messages, index 19 against bottom 14
     * gives 5 and scrolls, while bottom 13 gives 6 and does not.
     */
    private fun addMessage(message: TeamICMMessage) {

        mHandler.post {
            addSerialNumberName(message)

            mMessages.add(message)
            if (message.msgType != 2) {
                chatAdapter.notifyItemInserted(mMessages.size - 1)
                if (view?.get() != null
                    && mMessages.size - 1 - view?.get()!!.getBottomMsgPosition() < 6
                ) {
                    view?.get()?.scrollToBottom()
                }
            }

        }
    }

    /**
     * For messages that are not type 2, replaces serialNumber with the nickname the model holds
     * for the sender's deviceId, when one exists.
     */
    private fun addSerialNumberName(message: TeamICMMessage?) {
        if (message == null) {
            //do nothing
        } else if (2 == message.msgType) {
            //do nothing
        } else {
            val entity = mModel.getNicknameEntity(message.deviceId)
            if (entity != null)
                message.serialNumber = entity.nickname
        }
    }

    /**
     * Does the same as notifyMessage, but through mHandler, because onTranslateClick may run
     * before the adapter is ready to be touched directly.
     */
    private fun notifyRefresh(message: TeamICMMessage) {
        this.mHandler.post {

            val position = chatAdapter.notifyItemChanged(message)

            // 位移
            if (position == chatAdapter.itemCount - 1) {
                view?.get()?.scrollToBottom()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSynthesisEvent(msg: EventMessage?) {
        if (msg?.msgcode == "msg_synthesis_complete_pcm") {
        }
    }

    /**
     * Toggles the voice value: 1 becomes 0, and any other value, including null, becomes 1.
     * Loading is shown before the request goes out.
     */
    override fun setVoice() {
        view?.get()?.showLoading()
        val voice = mModel?.getVoice()
        mModel?.setVoice(if(voice == 1) 0 else 1)
    }

    /**
     * The TYPE extra carries the caller's type, and gid names the team to rename.
     */
    override fun startSetName(type: Int?) {
        val intent = Intent(CommonApplication.getmApplication(), TeamSetNameActivity::class.java)
        intent.putExtra("TYPE" , type)
        intent.putExtra("gid" , team?.gid)
        view?.get()?.startSetNameIntent(intent)
    }

    /**
     * Passes the model's current language id and its history, so the choice screen can mark both.
     */
    override fun startLanguageIntent() {
        val intent = Intent(CommonApplication.getmApplication(), LanguageChoiceActivty::class.java)
        intent.putExtra("CheckedLangId", mModel?.getLanguageId())
        intent.putIntegerArrayListExtra("HistoryLangId", mModel?.getLanguageHistory())

        val langIds = ICMUtils.getLanguageIds(CommonApplication.getmApplication())
        // 可选语言中不包含微语语言
        val newLangIds = ICMUtils.getLanguageIdsWithoutWeiyu(langIds)
        intent.putIntegerArrayListExtra("allLangId", newLangIds)
        view?.get()?.startLanguageIntent(intent)
    }

    /**
     * langId must be non-null because of the !!. The model is updated first, then the language
     * label is refreshed from ConfigUtils.
     */
    override fun setLanguage(langId: Int?) {
        mModel?.setLanguage(langId)
        view?.get()?.setLanguage(ConfigUtils.getLanguage(CommonApplication.getmApplication(), langId!!)?.name)
    }

    /**
     * The model's own cleanup runs only when mModel is a TeamChatRoomModel.
     */
    override fun onDestroy() {
        super.onDestroy()
        (mModel as? TeamChatRoomModel)?.onDestroy()
        EventBusHelper.unregister(this)
    }
}
