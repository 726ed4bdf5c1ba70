/*
 * Finds this device's team id by querying the stored intercom channels and returning the gid of
 * the first row, or an empty string when the query returns an empty list.
 */
package com.fenrorex.team.utils

import com.fenrorex.intercom.database.TeamICMChannelDB
import com.fenrorex.moui.common.applicationServer.CommonApplication

class TeamUtils {
    companion object {
        //获得本机对应channel的teamId
        fun getTeamGid(): String {
            var gid = ""
            val channels = TeamICMChannelDB(CommonApplication.getmApplication()).query()
            if (channels?.size != 0) {
                gid = channels[0].gid
            }
            return gid
        }
    }
}
