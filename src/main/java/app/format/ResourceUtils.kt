/*
 * Reads locale codes and flag drawables from a Context, and resolves color resources inside
 * Compose. Country and language codes come from getCurrentLocale, so they follow the resource
 * configuration rather than the JVM default.
 */
package app.format

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import io.parking.core.R
import java.util.Locale

fun getCountryCode(context: Context): String {
    return getCurrentLocale(context).country
}

fun getLanguageCode(context: Context): String {
    return getCurrentLocale(context).language
}

fun getFlagDrawable(context: Context, countryCode: String?): Drawable? {
    val resources: Resources = context.resources
    val normalizeCode: String? = countryCode?.lowercase(Locale.getDefault())
    // The code is lowercased, so US looks up flag_us, and a null code looks up flag_null.
    // getIdentifier returns 0 when no drawable has that name, which selects the default flag.
    val resId: Int = resources.getIdentifier("flag_$normalizeCode", "drawable", context.packageName)
    if (resId == 0) {
        return ContextCompat.getDrawable(
            context,
            R.drawable.flag_ic_default_flag
        )
    }
    return ContextCompat.getDrawable(context, resId)
}

@Composable
fun getXmlColor(@ColorRes color: Int): Color {
    val context = LocalContext.current
    return Color(ContextCompat.getColor(context, color))
}
