package com.fenrorex.mapservice.entity

import java.io.Serializable

/** Reply of lbs/getservicepoints: {code, body: {serviceList: [...]}}. */
class ServicePointBean {
    var code: Int = 0
    var body: BodyBean? = null

    class BodyBean {
        var serviceList: List<ServiceListBean>? = null

        /** A service point; near is [longitude, latitude], distance in metres from the asked position. */
        class ServiceListBean : Serializable {
            /**
             * Index 0 is longitude, the same order as the "data" extra of
             * MapServiceRoutePlanActivity.
             */
            var near: List<Double>? = null
            var serverName: String? = null
            var addr: String? = null
            var phone: String? = null
            var distance: Int = 0
        }
    }
}
