// Stand-in for the maker's image loading library (com.fenrorex.model.common.image): small working replacement.
package com.fenrorex.model.common.image.strategyManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads an image from a URL into an ImageView: placeholder now, bitmap (or error image) later. */
public class ImagerStrategyManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImagerStrategyManager newInstance() {
        return new ImagerStrategyManager();
    }

    public void loadImagerByUrl(Context context, final String url, int placeholder, final int error, int fallback,
                                final ImageView view) {
        if (view == null) return;
        view.setImageResource(placeholder);
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(fallback);
            return;
        }
        view.setTag(url);
        new Thread(() -> {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception ignored) {
                // bitmap stays null: the error image is shown
            } finally {
                if (conn != null) conn.disconnect();
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (!url.equals(view.getTag())) return; // the view was reused for another url
                if (result != null) view.setImageBitmap(result);
                else view.setImageResource(error);
            });
        }, "image-load").start();
    }
}
