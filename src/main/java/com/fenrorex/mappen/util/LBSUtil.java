package com.fenrorex.mappen.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/** Starts location updates. */
public final class LBSUtil {
    private LBSUtil() {
    }

    /**
     * Reports the position to the listener on the main looper: once at once, then every intervalMs if it is above 0.
     * Returns the client, for the caller to stop.
     */
    public static LocationClient startLBS(BDLocationListener listener, Context context, int intervalMs) {
        LocationClient client = new LocationClient(context);
        // The listener is registered before start, so the first fix reaches it.
        client.registerLocationListener(listener);
        client.setScanSpan(intervalMs);
        client.start();
        // Updates go on until the caller stops the returned client.
        return client;
    }
}
