/*
 * Posts the caller's parameters to two fixed paths under the business server's base URL, one for
 * service points and one for categories, handing each reply to the given callback.
 */
package com.fenrorex.mapservice.model;

import android.content.Context;

import com.fenrorex.intercom.common.ICMConstant;
import com.fenrorex.mapservice.contract.MainMapServiceContract;
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate;
import com.fenrorex.model.common.http.client.HttpRequestClient;
import com.fenrorex.moui.common.utils.HttpUtils;

import java.util.Map;

/** Service points near a position, and the service categories, from the business server. */
public class MainMapServiceModel implements MainMapServiceContract.ModelApi {
    @Override
    public void getDefaultData(Context context, Map<String, Object> params, HttpCallBackDecorate callback) {
        // The base is read from ICMConstant.bizUrl() on every call, and the parameters pass
        // through HttpUtils.getAllParams.
        HttpRequestClient.getInstance().httpPost(context, ICMConstant.bizUrl() + "/mono-biz-app/lbs/getservicepoints",
                HttpUtils.getAllParams(params), callback);
    }

    @Override
    public void getClassifyData(Context context, Map<String, Object> params, HttpCallBackDecorate callback) {
        // Same request shape as getDefaultData; only the path differs.
        HttpRequestClient.getInstance().httpPost(context, ICMConstant.bizUrl() + "/mono-biz-app/lbs/getservicetypes",
                HttpUtils.getAllParams(params), callback);
    }
}
