/*
 * Lists the in-app language choices and builds a Context whose configuration uses the saved
 * language, also making that language the JVM default locale. With no saved language, the given
 * context is returned unchanged.
 */
package com.lanmelia.client.data.local

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Applies the per-user language override on top of the system locale. */
object LocaleUtil {
    /** Supported in-app languages (tag → display name). */
    val LANGUAGES = listOf(
        "en" to "ENGLISH (US)",
        "ar" to "عربى (AR)",
        "bn" to "বাংলা (BN)",
        "zh" to "中文 (ZH)",
        "fr" to "FRANÇAISE (FR)",
        "de" to "DEUTSCHE (DE)",
        "hi" to "हिन्दी (HI)",
        "hr" to "HRVATSKI (HR)",
        "id" to "INDONESIA (ID)",
        "it" to "ITALIANA (IT)",
        "ml" to "മലയാളം (ML)",
        "pl" to "POLSKI (PL)",
        "pt-PT" to "Português (Portugal)",
        "ro" to "ROMÂNĂ (RO)",
        "ru" to "RUSSAIN (RU)",
        "es" to "ESPAÑOLA (ES)",
        "sv" to "SVENSKA (SV)",
        "tr" to "TURKISH (TR)",
    )

    fun wrap(base: Context): Context {
        val tag = Prefs.resolvedLang(base) ?: return base
        // Tags are BCP 47, so pt-PT yields Portuguese with region PT.
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        // The configuration is copied, so base's own resources keep their locale and only the
        // returned context carries the new one.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
