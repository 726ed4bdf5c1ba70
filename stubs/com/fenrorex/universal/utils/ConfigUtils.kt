// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.entity.language.Language

/** The language table. */
object ConfigUtils {
    val languages: List<Language> = listOf(
        Language(1, "Chinese", "zh"),
        Language(2, "English", "en"),
        Language(3, "Japanese", "ja"),
        Language(4, "Korean", "ko"),
        Language(5, "French", "fr"),
        Language(6, "German", "de"),
        Language(7, "Spanish", "es"),
        Language(8, "Russian", "ru"),
        Language(9, "Weiyu", "wy")
    )

    fun getLanguage(context: Context?, id: Int): Language? = languages.firstOrNull { it.id == id }
}
