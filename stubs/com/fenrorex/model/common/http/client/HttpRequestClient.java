// Stand-in for the maker's HTTP client library (com.fenrorex.model.common.http): small working replacement.
package com.fenrorex.model.common.http.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenrorex.model.common.http.callback.api.HttpAbsCallbackApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** JSON POST on a background thread; every callback runs on the main looper. */
public class HttpRequestClient {
    private static final HttpRequestClient INSTANCE = new HttpRequestClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpRequestClient getInstance() {
        return INSTANCE;
    }

    public void httpPost(Context context, final String url, final String params, final HttpAbsCallbackApi callback) {
        if (callback != null) mainHandler.post(callback::onBefore);
        new Thread(() -> {
            String body = null;
            String fail = null;
            String error = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                if (code == 200) {
                    body = read(conn.getInputStream());
                } else {
                    fail = "HTTP " + code;
                }
            } catch (IOException | RuntimeException e) {
                error = String.valueOf(e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
            if (callback == null) return;
            final String b = body, f = fail, e = error;
            mainHandler.post(() -> {
                if (b != null) callback.onSuccess(b);
                else if (f != null) callback.onFail(f);
                else callback.onError(e);
                callback.onAfter(b);
            });
        }, "http-post").start();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
