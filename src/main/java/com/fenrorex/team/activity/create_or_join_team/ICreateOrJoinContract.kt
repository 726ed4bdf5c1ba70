/*
 * Declares the presenter, view and model of the create, join and invitation-code screen; the
 * presenter drives the view, and the model sends requests whose replies arrive through an
 * ICallback.
 */
package com.fenrorex.team.activity.create_or_join_team

import android.content.Intent
import com.fenrorex.intercom.service.ICallback
import com.fenrorex.moui.common.mvp.IPresenter

/**
 * Contract of the create, join and invitation-code screen.
 */
interface ICreateOrJoinContract {

    abstract class ICreateOrJoinPresenter : IPresenter {
        abstract fun getInvitationCode()
        abstract fun joinTeam(pwd: String?)
        abstract fun settingView(view: ICreateOrJoinView)
        abstract fun initData(intent: Intent?)
        abstract fun toChatActivity()
    }

    interface ICreateOrJoinView {
        fun showNewChannel(name: String?)
        fun setPassword(code: String?)
        fun setValidity(text: String?)
        fun showLoading()
        fun hideLoading()
        fun killMyself()
        fun showMessage(message: String?)
        fun launchActivity(intent: Intent)
        fun clearPassword()
        fun joinTeam()
    }

    /**
     * In CreateOrJoinModel, setCallBack registers the reply callback and destroy removes it, so
     * setCallBack must come before any request whose reply should be seen.
     */
    interface ICreateOrJoinModel {
        fun setCallBack(callBack: ICallback)
        fun getInvitationCode(gid: String?)
        fun joinChannel(pwd: String?)
        fun newTeam(name: String?)
        fun destroy()
    }
}
