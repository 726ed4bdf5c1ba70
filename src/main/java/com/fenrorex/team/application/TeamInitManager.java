/*
 * Static startup hook that initialises the AI model and map SDK, keeps the context in a static
 * field, then creates and registers the team message service.
 */
package com.fenrorex.team.application;

import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.fenrorex.bridge.arouterservice.message.MessageManagerArouterService;
import com.fenrorex.model.ai.AIModel;
import com.fenrorex.team.message.TeamMessageService;

public class TeamInitManager {

    public static Context icontext;

    public static void init(Context context) {
        AIModel.INSTANCE.initModel(context);

        //初始化地图引擎
        SDKInitializer.initialize(context);
        icontext = context;
        TeamMessageService service = TeamMessageService.newInstance(context);
        // The registration key is the service's fully qualified class name, so any lookup must
        // pass that same string.
        MessageManagerArouterService.Companion.registerServiceInstance(TeamMessageService.class.getName(), service);
    }
}
