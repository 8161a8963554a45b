/*
 * Sets the locale of the given context's resource configuration in place, so strings looked up
 * through those resources afterwards come from that language, for example "ja".
 */
package com.seldelia.appgj.utils

import android.content.Context
import java.util.Locale

object LanguageUtil {

    // 切换应用语言（Android N 以下）
    fun changeAppLanguage(context: Context, language: String) {
        val resources = context.resources
        val config = resources.configuration
        config.setLocale(Locale(language))
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
