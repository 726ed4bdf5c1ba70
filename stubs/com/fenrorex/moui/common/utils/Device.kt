// Replacement for the maker's UI base library (com.fenrorex.moui): device keys, read from the langcommon Device.
package com.fenrorex.moui.common.utils

class Device private constructor() {
    val KEY_INTERCOM: Int = com.fenrorex.langcommon.entity.Device.build().getKEY_INTERCOM()

    companion object {
        fun build(): Device? = Device()
    }
}
