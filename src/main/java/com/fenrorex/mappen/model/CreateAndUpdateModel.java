package com.fenrorex.mappen.model;

import android.content.Context;

import com.fenrorex.intercom.common.ICMConstant;
import com.fenrorex.model.common.http.callback.decorate.HttpCallBackDecorate;
import com.fenrorex.model.common.http.client.HttpRequestClient;
import com.fenrorex.moui.common.utils.HttpUtils;

import java.util.Map;

/** Saves a team's fence (gid, deviceId, circle [lng, lat], radius) on the business server. */
public class CreateAndUpdateModel {
    /**
     * One save path serves both a new fence and a changed one. params go through
     * HttpUtils.getAllParams, and the reply goes to callback.
     */
    public void createAndUpdateMapPen(Context context, Map<String, ?> params, HttpCallBackDecorate callback) {
        HttpRequestClient.getInstance().httpPost(context, ICMConstant.bizUrl() + "/mono-biz-app/team/saveelectricfence",
                HttpUtils.getAllParams(params), callback);
    }
}
