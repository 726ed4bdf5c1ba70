// Replacement for the maker's universal library (com.fenrorex.universal): pushed message {body} (Gson bean).
package com.fenrorex.universal.entity.http;

public class BaseMsg<T> {
    private T body;

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
