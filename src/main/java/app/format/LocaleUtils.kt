/*
 * Reads and sets locale settings. The first two helpers use the JVM default locale, while
 * getCurrentLocale reads the first entry of the context's resource configuration.
 */
package app.format

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.core.os.ConfigurationCompat
import java.util.Locale

fun getCurrentLanguage(): String {
    return Locale.getDefault().language
}

fun getLanguageTag(): String {
    // Turns a tag such as en-US into en_US.
    return Locale.getDefault().toLanguageTag().replace("-", "_")
}

fun getCurrentLocale(context: Context): Locale {
    // The !! assertion throws if the configuration's locale list yields no first entry.
    return ConfigurationCompat.getLocales(context.resources.configuration).get(0)!!
}

fun setAppLocale(locale: Locale, context: Context) {
    val resources: Resources = context.resources
    val config: Configuration = resources.configuration
    if (Build.VERSION.SDK_INT >= 24) {
        config.setLocale(locale)
    } else {
        @Suppress("DEPRECATION")
        config.locale = locale
    }
    // Changes the Resources configuration in place and then applies it. API 24 and up use
    // setLocale; older releases set the deprecated field.
    resources.updateConfiguration(config, resources.displayMetrics)
}
