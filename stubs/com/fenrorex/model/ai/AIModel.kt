// Stand-in for the maker's AI library (com.fenrorex.model.ai): small working replacement.
package com.fenrorex.model.ai

import android.content.Context
import com.fenrorex.universal.utils.ConfigUtils

/** Starts the AI engines: here, loads the language table and marks the model ready. */
object AIModel {
    @Volatile
    var isReady: Boolean = false
        private set

    fun initModel(context: Context) {
        isReady = ConfigUtils.languages.isNotEmpty()
    }
}
