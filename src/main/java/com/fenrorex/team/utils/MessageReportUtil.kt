/*
 * Collects MessageBean entries in a synchronized list and, once startReportMessage is called,
 * posts them to a report endpoint on a fixed timer together with the device serial number. Callers
 * add to mMessgaeList directly. Each timer tick locks the list, sends its contents if there are
 * any, and empties it. destory disposes the timer subscription and drops any messages still
 * queued.
 */
package com.fenrorex.team.utils

import android.text.TextUtils
import android.util.ArrayMap
import com.fenrorex.logger.Logger
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate
import com.fenrorex.model.common.http.client.HttpRequestClient
import com.fenrorex.moui.common.applicationServer.CommonApplication
import com.fenrorex.moui.common.utils.HttpUtils
import com.fenrorex.team.entity.MessageBean
import com.fenrorex.universal.utils.Utils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

class MessageReportUtil {
    /**
     * The base address comes from the system property "fenrorex.biz.url", with a built-in fallback
     * when the property is unset.
     */
    private val BASE_URL = System.getProperty("fenrorex.biz.url", "http://192.168.30.123:8080")
    private val MESSAGE_REPORT = BASE_URL + "/mono-biz-app/generalMsg/reportMessages"

    private var interval: Observable<Long>? = null
    private var mDisposable: Disposable? = null
    /**
     * A synchronizedList guards single calls only, so any compound step locks the list itself, as
     * the tick does.
     */
    val mMessgaeList: MutableList<MessageBean> = Collections.synchronizedList(ArrayList<MessageBean>())

    /**
     * Returning early when the list is empty means no request is sent with an empty msg field.
     */
    private fun reportMessage() {
        if (mMessgaeList.size == 0)
            return
        val params = ArrayMap<String, Any>()
        params["deviceId"] = Utils.getSN()
        // HttpUtils.getAllParams builds the final request parameters from this map.
        params["msg"] = mMessgaeList
        HttpRequestClient.getInstance().httpPost(CommonApplication.getmApplication(),
                MESSAGE_REPORT,
                HttpUtils.getAllParams(params),
                object : HttpCallBackDecorate() {
                    override fun onSuccess(result: String) {
                        if (TextUtils.isEmpty(result)) {
                            Logger.i("team_module:上报消息失败")
                            return
                        }
                        try {
                            val jsonObject = JSONObject(result)
                            val code = jsonObject.optInt("code")
                            // Only code 8000 reaches a log call, and other codes are ignored.
                            // Unparseable bodies log a failure instead.
                            if (code == 8000) {
                                Logger.i("")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Logger.i("team_module:上报消息失败")
                        }
                    }

                    override fun onError(message: String) {
                        Logger.i("team_module:上报消息失败")
                    }

                    override fun onFail(message: String) {
                        Logger.i("team_module:上报消息失败")
                    }

                })
        // The list is cleared as soon as the post is issued, without waiting for a callback, so
        // messages from a failed request are not sent again.
        mMessgaeList.clear()
    }

    // Reports the queued messages every 10 seconds
    fun startReportMessage() {
        // The first tick comes 10000 ms after subscribing, then one every 10000 ms. The tick value
        // itself is unused.
        interval = Observable.interval(10 * 1000, 10 * 1000, TimeUnit.MILLISECONDS)
        // Ticks run on the computation scheduler, off the thread that adds messages, so a tick holds
        // the list's lock while it reports and clears it.
        mDisposable = interval!!.observeOn(Schedulers.computation()).subscribeOn(Schedulers.computation()).subscribe(object : Consumer<Long> {
            override fun accept(t: Long?) {
                synchronized(mMessgaeList) {
                    reportMessage()
                    mMessgaeList.clear()
                }
            }
        })
    }

    fun destory() {
        // After disposing, no further ticks run, and clearing the list discards messages that were
        // never sent.
        mDisposable?.dispose()
        interval = null
        mMessgaeList.clear()
    }
}
