// Replacement for the maker's universal library (com.fenrorex.universal): server reply {code, body} (Gson bean).
package com.fenrorex.universal.entity.http;

public class BaseReply<T> {
    private int code;
    private T body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
