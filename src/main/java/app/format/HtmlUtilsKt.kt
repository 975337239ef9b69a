/*
 * Text and launch helpers. The text helpers build styled Spannables: a bold prefix followed by
 * plain text, and HTML converted with colour and underline spans. The launch helpers start
 * external activities: a specific parking app with two store fallbacks, or any URL through a
 * fragment. On older platforms, fromHtmlWithLinks escapes span tags so they survive HTML parsing
 * as literal text. It then finds them with ColorSpanPatterns.pattern and swaps each one for its
 * inner text plus the matching spans.
 */
package app.format

import androidx.core.text.HtmlCompat
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import ui.base.BaseFragment

fun makeBoldPrefix(boldText: String, normalText: String): Spannable {
    val builder = SpannableStringBuilder()
    val bss = StyleSpan(Typeface.BOLD) // Span to make text bold
    val start = builder.length
    builder.append(boldText)
    // INCLUSIVE_EXCLUSIVE does not extend the span over text appended at its end, so normalText
    // added next stays unbolded.
    builder.setSpan(bss, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) // Set the
    // custom span

    // Append normal text
    builder.append(normalText)
    return builder
}

/**
 * Tries the app's MainActivity by explicit class name first. If no activity is found, it tries a
 * market: link, then the web store page. Each fallback runs only on ActivityNotFoundException.
 */
fun openParkingApp(context: Context) {
    try {
        val intent = Intent()
        intent.setClassName(
            "com.veldavik.mobile.parkchicagoavailability",
            "com.veldavik.mobile.parkchicagoavailability.MainActivity"
        )
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        try {
            val intentMarket = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.veldavik.mobile.parkchicagoavailability")
            )
            intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intentMarket)
        } catch (ex: ActivityNotFoundException) {
            val intentWeb = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.veldavik.mobile.parkchicagoavailability")
            )
            intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intentWeb)
        }
    }
}


fun openUrl(controller: BaseFragment, url: String, onException: () -> Unit) {
    try {
        controller.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (exception: ActivityNotFoundException) {
        onException.invoke()
    }
}

fun fromHtmlWithLinks(s: String): Spanned {
    // On API 24 and above, the platform parser handles span styles itself in compact mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        return HtmlCompat.fromHtml(s,
            Html.FROM_HTML_MODE_COMPACT
        )
    // Span tags are escaped case-insensitively, so fromHtml emits them as literal "<span ...>"
    // text for the pattern below to match.
    val spannedHtml =
        HtmlCompat.fromHtml(
            s.replace("<span ", "&lt;span ", true).
            replace("</span>", "&lt;/span&gt;", true), 0)

    val spannableString = SpannableStringBuilder(spannedHtml)

    val matcher = ColorSpanPatterns.pattern.matcher(spannableString)

    do {
        if (matcher.find()) {
            // The end of the inner text once it replaces the whole tag. For a match starting at 10
            // whose group 2 is "Hi", end is 12.
            val end = matcher.start(0) + matcher.group(2).length
            val colorHex = matcher.group(1)
            val matchedText = matcher.group(0)
            // Replaces the whole match with its inner text in place. The matcher still holds the
            // old match offsets, so start(0) stays the start of the inserted text.
            val text = spannableString.replace(matcher.start(0), matcher.end(
                0
            ), matcher.group(2))
            spannableString.setSpan(
                ForegroundColorSpan(colorHex.toInt(16) or -0x1000000),
                matcher.start(0),
                end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Underline is added only when the matched tag text contains text-decoration:
            // underline, with optional spaces after the colon.
            if (Regex("text-decoration:\\s*underline").containsMatchIn(matchedText))
                spannableString.setSpan(
                    UnderlineSpan(), matcher.start(0),
                    end, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

            // The builder's length changed, so the matcher is reset onto it. Its region then
            // starts at end, so text already converted is not scanned again.
            matcher.reset(text)
            matcher.region(end, spannableString.length)
        }
    } while (!matcher.hitEnd())
    return spannableString
}
