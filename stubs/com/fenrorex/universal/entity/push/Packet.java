// Replacement for the maker's universal library (com.fenrorex.universal): one push packet (query + body).
package com.fenrorex.universal.entity.push;

public class Packet<T> {
    private String query;
    private T body;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
