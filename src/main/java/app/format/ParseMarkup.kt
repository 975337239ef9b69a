package app.format

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** A resource text with simple HTML markup (bold, italics, line breaks) as styled text. */
fun parseMarkup(source: String): Spanned = HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY)
