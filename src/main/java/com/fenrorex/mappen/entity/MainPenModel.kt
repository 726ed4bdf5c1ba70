package com.fenrorex.mappen.entity

import java.io.Serializable

/**
 *Description:地图中的不建议组 笔列表的 实体类
 */
class MainPenModel : Serializable {

    var code: Int = 0
    var body: BodyBean? = null
    private var msg: String? = null

    fun getMsg(): String? = msg

    fun setMsg(msg: String) {
        this.msg = msg
    }

    class BodyBean : Serializable {
        var gid      : String? = null  //类型 : 群ID
        var radius   : Int = 0          //形状: 半径,电子围栏,单位米
        /**
         * within and abroad are plain Int flags read from the response; only 0 and 1 are
         * described.
         */
        var within   : Int = 0          // 是否在ele电子围栏内 0 不在  1 在
        var abroad   : Int = 0          // 是否有人在ele电子围栏外 0 不在 1 在
        /**
         * Holds the fence center coordinates; the list stays null when the response omits it.
         */
        var circle   : List<Double>? = null   //形状: 目标中心点坐标

        var teamElectricMember: List<TeamElectricMemberBean>? = null

        class TeamElectricMemberBean : Serializable {
            //是否在电子围栏内
            var beyond        : String? = null        // 类型 : 是否在ele电子围栏内 0 不在  1 在

            var memberDeviceId: String? = null  // 类型: 笔ID
            var memberName    : String? = null   // 类型: 笔名称
            var memberType    : String? = null   // 类型: 笔类型
            var position      : List<Double>? = null  //形状: 位置,[1, 2]
        }
    }
}
