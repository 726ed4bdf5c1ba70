// Replacement for the maker's language common library (com.fenrorex.langcommon): EventBus registration on the default bus.
package com.fenrorex.langcommon.util;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {
    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
    }
}
