/*
 * Fetches map pen data through the model and hands the outcome to a view held weakly, so a pending
 * request does not keep a closed screen alive. getMapPenData passes the view, the params and a
 * callback to the model. The callback shows loading in onBefore, parses the JSON reply into
 * MainPenModel on success, and hides loading in onAfter and on failure. Only the constructor
 * taking a view sets the view and the model; with the no-argument one, getMapPenData returns at
 * once.
 */
package com.fenrorex.mappen.presenter

import android.text.TextUtils
import com.fenrorex.mappen.contract.MainMapPenActivityContract
import com.fenrorex.mappen.contract.MainMapPenActivityContract.ModelApi
import com.fenrorex.mappen.contract.MainMapPenActivityContract.ViewApi
import com.fenrorex.mappen.entity.MainPenModel
import com.fenrorex.mappen.model.MainMapPenModel
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate
import com.fenrorex.team.callback.ICallBackAdapter
import com.google.gson.Gson
import java.lang.ref.WeakReference

class MainMapPenPresenter() : MainMapPenActivityContract.PreseneterApi(), ICallBackAdapter{

    private var view: WeakReference<ViewApi>? = null

    constructor(view: ViewApi?) : this() {
        this.view = WeakReference(view!!)
        this.mModel = MainMapPenModel()
    }

    /**
     * 本地地图的
     */
    override fun createMapPen(params: Map<String, Any>) {
    }

    override fun onSendMsgFailed(msg: String?) {
        TODO("not implemented")
    }

    override fun getMapPenData(params: Map<String, Any>) {
        // Returns without calling the model when no view was set or the view has been collected.
        if (this.view?.get() == null) return
        (mModel as ModelApi?)?.getMapPenData(this.view?.get()!!, params, object : HttpCallBackDecorate() {
            override fun onBefore() {
                super.onBefore()
                if (view?.get() != null) {
                    view?.get()?.showLoading()
                }
            }
            
            override fun onSuccess(result: String?) {
                // A blank reply, or a view that is finishing or destroyed, drops the result
                // without calling the view.
                if (!TextUtils.isEmpty(result) && view?.get() != null && !view?.get()!!.isFinishing && !view?.get()!!.isDestroyed){
                    val mainBean = Gson().fromJson(result, MainPenModel::class.java)
                    // Only code 8000 counts as success; any other code, or a reply that Gson
                    // parses to null, goes to getMapPenDataFailed.
                    if (mainBean != null && mainBean.code == 8000) {
                        view?.get()?.getMapPenDataSuccess(mainBean)
                    } else {
                        view?.get()?.getMapPenDataFailed()
                    }
                }
            }

            override fun onFail(msg: String?) {
                // onFail and onError both report failure and hide loading, and onAfter also hides
                // loading.
                if (view?.get() != null && !view?.get()!!.isFinishing && !view?.get()!!.isDestroyed) {
                    view?.get()?.getMapPenDataFailed()
                    view?.get()?.hideLoading()
                }
            }

            override fun onError(msg: String?) {
                if (view?.get() != null && !view?.get()!!.isFinishing && !view?.get()!!.isDestroyed) {
                    view?.get()?.getMapPenDataFailed()
                    view?.get()?.hideLoading()
                }
            }

            override fun onAfter(body: String?) {
                super.onAfter(body)
                if (view?.get() != null) {
                    view?.get()?.hideLoading()
                }
            }
        })
    }

}
