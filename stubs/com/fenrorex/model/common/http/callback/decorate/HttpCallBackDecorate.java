// Stand-in for the maker's HTTP client library (com.fenrorex.model.common.http): small working replacement.
package com.fenrorex.model.common.http.callback.decorate;

import com.fenrorex.model.common.http.callback.api.HttpAbsCallbackApi;

public abstract class HttpCallBackDecorate implements HttpAbsCallbackApi {
    @Override
    public void onBefore() {
    }

    @Override
    public abstract void onSuccess(String body);

    @Override
    public abstract void onFail(String message);

    @Override
    public abstract void onError(String message);

    @Override
    public void onAfter(String body) {
    }
}
