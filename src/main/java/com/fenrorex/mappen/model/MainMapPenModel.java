/*
 * Loads fence data by posting the caller's parameters to a fixed path under the business server's
 * base URL, with the reply going to the given callback.
 */
package com.fenrorex.mappen.model;

import android.content.Context;

import com.fenrorex.intercom.common.ICMConstant;
import com.fenrorex.mappen.contract.MainMapPenActivityContract;
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate;
import com.fenrorex.model.common.http.client.HttpRequestClient;
import com.fenrorex.moui.common.utils.HttpUtils;

import java.util.Map;

/** Loads the team's fence and members from the business server. */
public class MainMapPenModel implements MainMapPenActivityContract.ModelApi {
    @Override
    public void getMapPenData(Context context, Map<String, Object> params, HttpCallBackDecorate callback) {
        // The base is read from ICMConstant.bizUrl() on every call, and the parameters pass
        // through HttpUtils.getAllParams before the POST.
        HttpRequestClient.getInstance().httpPost(context, ICMConstant.bizUrl() + "/mono-biz-app/team/getelectricfence",
                HttpUtils.getAllParams(params), callback);
    }
}
