package com.fenrorex.mapservice.entity

/** Reply of lbs/getservicetypes: {code, body: {lbsServiceTypes: [...]}}. */
class ServiceClassifyBean {
    /**
     * body and its list stay null when the reply lacks them, so read them null-safely.
     */
    var code: Int = 0
    var body: BodyBean? = null

    class BodyBean {
        var lbsServiceTypes: List<LbsServiceTypesBean>? = null

        /** A service category; lbsServiceId -1 marks a padding cell of the grid. The default gives Gson a no-arg constructor. */
        class LbsServiceTypesBean(var lbsServiceId: Int = 0) {
            var lbsServiceName: String? = null
            var imgUrl: String? = null
        }
    }
}
