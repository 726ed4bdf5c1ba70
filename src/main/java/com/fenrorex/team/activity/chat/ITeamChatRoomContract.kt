/*
 * Declares the contract for a team chat room screen: an activity-based view, a presenter typed on
 * the model and that view, and a model interface. The presenter's methods take user actions such
 * as choosing a language, toggling voice, renaming, starting or stopping recognition and sending
 * text. The view's methods receive what is shown or started in return: intents, names, the chat
 * adapter, scroll requests and the team member list. The model holds the messaging, recognition,
 * settings, naming and team membership operations behind the presenter.
 */
package com.fenrorex.team.activity.chat

import android.content.Intent

import com.fenrorex.intercom.entity.TeamICMChannel
import com.fenrorex.intercom.entity.TeamICMMessage
import com.fenrorex.intercom.entity.TeamNicknameEntity
import com.fenrorex.intercom.service.ICallback
import com.fenrorex.intercom.view.ICMChatAdapter
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.model.common.http.callback.api.HttpAbsCallbackApi
import com.fenrorex.moui.common.acitivity.MVPActivity
import com.fenrorex.moui.common.mvp.BasePresenter
import com.fenrorex.moui.common.mvp.IModel

interface ITeamChatRoomContract {

    /**
     * The view is itself an activity whose generic parameter ties it to this contract's presenter
     * type.
     */
    abstract class ITeamChatRoomView: MVPActivity<ITeamChatRoomPresenter>(){
        abstract fun startLanguageIntent(intent: Intent?)
        abstract fun startSetNameIntent(intent: Intent?)
        abstract fun setLanguage(language: String?)
        abstract fun setVoice(voice: Boolean?)
        abstract fun setTeamName(name: String?)
        abstract fun setMyName(name: String?)
        abstract fun setAdapter(adapter: ICMChatAdapter)
        abstract fun scrollToBottom()
        abstract fun getBottomMsgPosition(): Int
        /**
         * isFinish lets the caller choose whether setting the result also ends the screen.
         */
        abstract fun setResult(intent: Intent?, isFinish: Boolean?)
        abstract fun refreshTeamList(data: List<MainPenModel.BodyBean.TeamElectricMemberBean>?)
        abstract fun leader(isLeader: Boolean?)
    }

    /**
     * Generic over the model and view types, so the base presenter can reach both with their
     * contract types.
     */
    abstract class ITeamChatRoomPresenter: BasePresenter<ITeamChatRoomContract.ITeamChatRoomModel, ITeamChatRoomView>(){
        abstract fun settingView(view: ITeamChatRoomView?)
        abstract fun startLanguageIntent()
        abstract fun startSetName(type: Int?)
        abstract fun setLanguage(id: Int?)
        /**
         * Takes no argument, while the view receives a Boolean and the model stores an Int, so the
         * presenter converts between the two.
         */
        abstract fun setVoice()
        abstract fun startInvitation()
        abstract fun queryTeamList()
        abstract fun backTeam()
        abstract fun getHistotyChatData()
        abstract fun getFirstRecordChatData()
        abstract fun startRecognizer()
        abstract fun stopRecognizer()
        abstract fun notifyMessage(message: TeamICMMessage?)
        abstract fun sendTextMessage(content: String)
    }

    interface ITeamChatRoomModel: IModel{
        fun sendTeamMessage(gid: String?
                       , msg: TeamICMMessage?
        )

        /**
         * Returns a nullable Int rather than reporting start success through the callback set
         * below.
         */
        fun startRecognizer(): Int?

        fun stopRecognizer()

        fun setCallback(callback: ICallback?)

        fun getLanguageId(): Int?

        fun getLanguageHistory(): ArrayList<Int>?

        fun setLanguage(id: Int?)

        fun setVoice(voice: Int?)

        fun getVoice(): Int?

        fun updateTeamName(deviceId: String?
                             , gid: String?
                             , gname: String?)

        fun updateMySelfName(deviceId: String?, name: String?)

        fun updateTeamDBName(gid: String?, gname: String?)

        fun updateMySelfDBName(deviceId: String?, name: String?)

        /**
         * The member list arrives through the HTTP callback; the view then gets it through
         * refreshTeamList.
         */
        fun queryTeamList(gid: String?, callback: HttpAbsCallbackApi?)

        fun backTeam(gid: String?)

        fun dissolutionTeam(gid: String?)

        fun setTeam(team: TeamICMChannel?)

        fun playMessage(message: TeamICMMessage)

        fun startTranslate(message: TeamICMMessage?): Int

        /**
         * Returns null when no nickname entity matches the device ID.
         */
        fun getNicknameEntity(deviceId: String): TeamNicknameEntity?

        fun sendTextMessage(content: String)
    }
}
