// Replacement for the maker's UI base library (com.fenrorex.moui): Application that keeps itself reachable.
package com.fenrorex.moui.common.applicationServer;

import android.app.Application;

public class CommonApplication extends Application {
    private static Application mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
    }

    public static Application getmApplication() {
        return mApplication;
    }
}
