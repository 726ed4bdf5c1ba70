/*
 * Fetches map service points and service categories through MainMapServiceModel, parses each JSON
 * response with Gson, and reports success or failure to the view. The view is held only through a
 * WeakReference, so every callback reads it again and skips UI work once it is gone, finishing or
 * destroyed. Only the default-data request drives the loading indicator. With the no-argument
 * constructor the view stays null, so both requests return before the model is called.
 */
package com.fenrorex.mapservice.presenter

import android.text.TextUtils

import com.fenrorex.mapservice.contract.MainMapServiceContract
import com.fenrorex.mapservice.entity.ServiceClassifyBean
import com.fenrorex.mapservice.entity.ServicePointBean
import com.fenrorex.mapservice.model.MainMapServiceModel
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate
import com.google.gson.Gson

import java.lang.ref.WeakReference

class MainMapServicePresenter : MainMapServiceContract.PreseneterApi{
    constructor():super()

    /**
     * The view must be non-null here, because the !! throws a NullPointerException otherwise; the
     * model is also created only in this constructor.
     */
    constructor(view:MainMapServiceContract.ViewApi?){
        this.view = WeakReference(view!!)
        mModel = MainMapServiceModel()
    }

    private var view: WeakReference<MainMapServiceContract.ViewApi>? = null

    override fun getDefaultData(params:Map<String,Any>){
        if(null == view?.get()) return
        (mModel as MainMapServiceContract.ModelApi)
                .getDefaultData(view?.get(),params,object : HttpCallBackDecorate() {
            override fun onBefore() {
                super.onBefore()
                // The loading indicator shown here is hidden again in onFail, onError or onAfter.
                if (view?.get() != null) view?.get()?.showLoading()
            }

            override fun onSuccess(result: String?) {
                // An empty result returns without calling getDefaultDataFailed, so the view gets
                // neither outcome; hiding the loading indicator is left to onAfter.
                if (TextUtils.isEmpty(result) || view?.get()==null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return
                val bean = Gson().fromJson(result, ServicePointBean::class.java)
                // 8000 marks a successful response
                if(null != bean && bean.code == 8000) {
                    view?.get()?.getDefaultDataSuccess(bean.body?.serviceList!!)
                }else{
                    view?.get()?.getDefaultDataFailed()
                }
            }

            // Failure and error both report failure and hide the loading indicator themselves,
            // using the same view checks as onSuccess.
            override fun onFail(message: String?) {
                if (view?.get() == null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return
                view?.get()?.getDefaultDataFailed()
                view?.get()?.hideLoading()
            }

            override fun onError(message: String?) {
                if (view?.get() == null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return
                view?.get()?.getDefaultDataFailed()
                view?.get()?.hideLoading()
            }

            override fun onAfter(body: String?) {
                super.onAfter(body)
                if (view?.get() == null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return
                view?.get()?.hideLoading()
            }

        })
    }

    /**
     * Unlike getDefaultData, this request has no onBefore or onAfter, so no loading indicator is
     * shown for it.
     */
    override fun getClassifyData(params:Map<String,Any>){
        if(null == view?.get()) return
        (mModel as MainMapServiceContract.ModelApi)
                .getClassifyData(view?.get(),params,object : HttpCallBackDecorate() {
            override fun onSuccess(result: String?) {
                if (TextUtils.isEmpty(result) || view?.get()==null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return

                    val bean = Gson().fromJson(result, ServiceClassifyBean::class.java)
                    // The same 8000 success code applies here; any other code, or a null bean from
                    // Gson, reports getClassifyDataFailed.
                    if(null != bean && bean.code == 8000 ) {
                        view?.get()?.getClassifyDataSuccess(bean.body?.lbsServiceTypes!!)
                    }else{
                        view?.get()?.getClassifyDataFailed()
                    }

            }

            override fun onFail(message: String?) {
                if (view?.get() == null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return
                view?.get()?.getClassifyDataFailed()
            }

            override fun onError(message: String?) {
                if (view?.get() == null ||view?.get()!!.isFinishing ||view?.get()!!.isDestroyed) return
                view?.get()?.getClassifyDataFailed()
            }
        })
    }
}
