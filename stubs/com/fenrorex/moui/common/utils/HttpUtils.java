// Replacement for the maker's UI base library (com.fenrorex.moui): request parameters as JSON.
package com.fenrorex.moui.common.utils;

import com.google.gson.Gson;

import java.util.Map;

public class HttpUtils {
    public static String getAllParams(Map<String, ?> params) {
        return new Gson().toJson(params);
    }
}
