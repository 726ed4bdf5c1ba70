// Stand-in for the maker's HTTP client library (com.fenrorex.model.common.http): small working replacement.
package com.fenrorex.model.common.http.callback.api;

public interface HttpAbsCallbackApi {
    void onBefore();

    void onSuccess(String body);

    void onFail(String message);

    void onError(String message);

    void onAfter(String body);
}
