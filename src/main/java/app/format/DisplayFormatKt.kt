/*
 * Provides display formatting helpers: text checks, clickable or bold spans, Android span to
 * Compose style conversion, currency, duration, distance and zoned date-time strings. Prices flow
 * from formatRoundedPrice through roundToConfiguredIncrement, which reads the rounding settings
 * from AppPreferences, into formatCurrencyForLocale and currencyFormat, with locale parts from
 * getLanguageCode and getCountryCode. End-time text flows from formatTimeWithDuration through
 * formatMinutesDuration and formatTimeOrDate, then gets bold and AM/PM size spans. No state is
 * kept between calls. Date output depends on the device's 24-hour setting, default zone, default
 * locale and current clock.
 */
package app.format

import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.config.RoundingMode
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.format.DateFormat
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

fun isAlphanumericCode(code: String): Boolean {
    // The pattern is anchored at both ends, so containsMatchIn only succeeds when every character
    // is a letter, digit or underscore: "AB_12" passes, "A-1" fails.
    return code.isNotEmpty() && "^[a-zA-Z0-9_]+$".toRegex().containsMatchIn(code)
}

/**
 * Both this extension and the top-level function would compile to a static
 * isAlphanumericCode(String), so the extension needs its own JVM name to avoid a clash.
 */
@JvmName("isAlphanumeric")
fun String.isAlphanumericCode() = isAlphanumericCode(this)

fun makeClickableSpan(
    source: String,
    matched: String,
    callback: () -> Unit
): SpannableString {
    val spannable = SpannableString(source)

    // A blank match leaves the text without any span.
    if (matched.isBlank()) return spannable

    val clickable = object : ClickableSpan() {
        override fun onClick(widget: View) {
            callback.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // The span keeps its link colour but drops the default underline.
            ds.isUnderlineText = false
        }
    }

    // Only the first case-insensitive occurrence is spanned, e.g. "here" in "Tap Here now" gives
    // start 4 and end 8. When there is no match, start is -1 and the range check below skips
    // setSpan.
    source.indexOf(string = matched, 0, ignoreCase = true).also { start ->
        val end = start + matched.length
        if (start in 0..<end) {
            spannable.setSpan(clickable, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    return spannable
}

fun toIsoString(offsetDateTime: OffsetDateTime): String =
    offsetDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

fun String.trimTrailingZeros(): String {
    // Text without a decimal point returns unchanged, so zeros in "100" stay. "2.50" becomes
    // "2.5", and "3.0" becomes "3." and then "3".
    if (!this.contains('.')) return this // ✅ skips integers like "10"
    return this
        .dropLastWhile { it == '0' } // removes extra zeros
        .dropLastWhile { it == '.' } // removes trailing '.' if it becomes just that
}

fun roundToDecimals(value: Double, decimals: Int): Double {
    // Builds 10^decimals by repeated multiplication. Zero or negative decimals give an empty range
    // and a multiplier of 1.0.
    val multiplier = (1..decimals).fold(1.0) { acc, _ -> acc * 10 }
    // kotlin.math.round sends halves to the even neighbour: 0.25 with one decimal gives 2.5, which
    // rounds to 2 and returns 0.2.
    return kotlin.math.round(value * multiplier) / multiplier
}

fun roundToConfiguredIncrement(value: Float, context: Context): Float {
    // Preferences are read on every call, so a changed increment or mode applies immediately.
    val prefs = AppPreferences(context)
    val increment = prefs.getRoundingIncrement()
    // Snaps to a multiple of the increment. For 7.3 with increment 0.5, 7.3/0.5 is 14.6, so DOWN
    // gives 7.0 and UP and NORMAL give 7.5. Any other mode returns the value unrounded.
    return when (prefs.getRoundingMode()) {
        RoundingMode.DOWN -> increment * floor(value / increment)
        RoundingMode.UP -> increment * ceil(value / increment)
        RoundingMode.NORMAL -> increment * (value / increment).roundToInt()
        else -> value
    }
}

fun spannableToStyledText(spannable: SpannableString): AnnotatedString {
    val builder = AnnotatedString.Builder()
    // The plain text goes in first, and styles are then layered on it using the same character
    // offsets.
    builder.append(spannable.toString())

    // Asking for Any returns every span. Kinds not handled below, such as ClickableSpan, are
    // dropped.
    spannable.getSpans(0, spannable.length, Any::class.java).forEach { span ->
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)

        // RelativeSizeSpan becomes an absolute size against a fixed 16sp base, so 0.8f maps to
        // 12.8sp. Style values other than bold, italic and bold-italic add nothing.
        when (span) {
            is android.text.style.StyleSpan -> when (span.style) {
                android.graphics.Typeface.BOLD -> builder.addStyle(
                    SpanStyle(fontWeight = FontWeight.Bold),
                    start,
                    end
                )

                android.graphics.Typeface.ITALIC -> builder.addStyle(
                    SpanStyle(
                        fontStyle = FontStyle.Italic
                    ), start, end
                )

                // Bold-italic maps to the Black weight, which is heavier than the Bold used for
                // plain bold.
                android.graphics.Typeface.BOLD_ITALIC -> builder.addStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Black,
                        fontStyle = FontStyle.Italic
                    ), start, end
                )
            }

            is android.text.style.ForegroundColorSpan -> builder.addStyle(
                SpanStyle(color = Color(span.foregroundColor)),
                start,
                end
            )

            is android.text.style.UnderlineSpan -> builder.addStyle(
                SpanStyle(textDecoration = TextDecoration.Underline),
                start,
                end
            )

            is android.text.style.RelativeSizeSpan -> builder.addStyle(
                SpanStyle(fontSize = (span.sizeChange * 16).sp),
                start,
                end
            )
        }
    }

    return builder.toAnnotatedString()
}

fun parseIsoDateTime(dateTimeString:String): OffsetDateTime {
    // The text must include an offset. Text without one, or otherwise malformed, makes parse
    // throw.
    return OffsetDateTime.parse(dateTimeString, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

fun hasDifferentOffset(zoneId: ZoneId, date: OffsetDateTime): Boolean {
    val instant = date.toInstant()
    // Offsets are compared at this instant rather than by zone id, so daylight-saving shifts
    // count. Two different zones with the same offset at that moment compare equal.
    val zoneOffset = zoneId.rules.getOffset(instant)
    val localDateOffset = ZoneId.systemDefault().rules.getOffset(instant)
    val hasDifferentOffset = zoneOffset != localDateOffset
    return hasDifferentOffset
}

fun String.capitalizeFirst(locale: Locale = Locale.getDefault()): String {
    return if (this.isNotEmpty()) {
        val firstChar = this[0]
        // Only a lowercase first character changes. titlecase returns a String, so one character
        // can become two: 'ß' becomes "Ss".
        val firstCharCapitalized = if (firstChar.isLowerCase()) firstChar.titlecase(locale) else firstChar.toString()
        firstCharCapitalized + this.substring(1)
    } else {
        this
    }
}

fun currencyFormat(
    currencyCode: String,
    language: String,
    country: String = "",
    variant: String = ""
): java.text.NumberFormat {
    // The locale sets the symbol placement and separators, and the currency sets the symbol.
    // Currency.getInstance throws for a code it does not know.
    return NumberFormat.getCurrencyInstance(
        Locale(language, country, variant)
    ).apply {
        this.currency = Currency.getInstance(currencyCode)
    }
}

fun String.decapitalizeFirst(): String {
    return if (isNotEmpty()) {
        val firstChar = this[0]
        // Only an uppercase first character changes, using the default locale.
        val firstCharLower = if (firstChar.isUpperCase()) firstChar.lowercase(Locale.getDefault()) else firstChar.toString()
        firstCharLower + substring(1)
    } else {
        this
    }
}

fun Iterable<String>.filterNotBlank(): List<String> {
    val destination = ArrayList<String>()
    val iterator = iterator()
    while (iterator.hasNext()) {
        val item: String = iterator.next()
        // Empty and whitespace-only entries are skipped. Order is kept, and the result is a new
        // list.
        if (!item.isBlank()) {
            destination.add(item)
        }
    }
    return destination
}

fun formatRoundedPrice(value: Float, currency:String, context:Context): String {
    // The value is rounded by the configured increment and mode before formatting. formatPrice
    // formats without this rounding.
    val rounded = roundToConfiguredIncrement(value, context)
    return formatCurrencyForLocale(rounded, currency, getLanguageCode(context), getCountryCode(context))
}


fun formatCurrencyForLocale(
    value: Float,
    currency: String,
    language: String,
    country: String
): String {
    val format = currencyFormat(currency, language, country)
    return format.format(value)
}

fun formatDaysHoursMinutes(minutes: Long, context: Context): String {
    // 1440 minutes make a day. For 1505, that is 1 day and 65 minutes left, so 1 hour and 5
    // minutes. Zero parts are left out, 0 gives "", and a result ending on days or hours keeps a
    // trailing space.
    val daysOnly = minutes / 1440
    val remainingMinutes = minutes % 1440

    val hours = remainingMinutes / 60
    val mins = remainingMinutes - (hours * 60)

    var formattedString = ""
    if (daysOnly > 0) {
        formattedString += "$daysOnly " + context.resources.getQuantityText(R.plurals.day, daysOnly.toInt()) + " "

    }

    if (hours > 0) {
        formattedString += "$hours " + context.resources.getQuantityText(R.plurals.hour, hours.toInt()) + " "
    }
    if (mins > 0) {
        formattedString += "$mins " + context.resources.getQuantityText(R.plurals.minute, mins.toInt())
    }
    return formattedString
}

fun formatHoursAndMinutes(minutes: Long, context: Context): String {
    // Whole days are dropped: 1505 gives 1 hour 5 minutes, and exactly 1440 gives "". The plural
    // resources differ from those in formatDaysHoursMinutes.
    val remainingMinutes = minutes % 1440

    val hours = remainingMinutes / 60
    val mins = remainingMinutes - (hours * 60)

    var formattedString = ""

    if (hours > 0) {
        formattedString = "$hours " + context.resources.getQuantityText(R.plurals.duration_hour, hours.toInt()) + " "
    }
    if (mins > 0) {
        formattedString = formattedString + "$mins " + context.resources.getQuantityText(R.plurals.minute_duration, mins.toInt())
    }
    return formattedString
}

fun formatDateTimeWithZone(date: OffsetDateTime, context: Context, zoneId: ZoneId): String {
    val localDateTime = date.atZoneSameInstant(zoneId)
    val is24Hour = DateFormat.is24HourFormat(context)

    val basePattern = if (is24Hour) "EEE, MMM d, HH:mm" else "EEE, MMM d, h:mm a"
    // The zone name is appended only when that zone's offset differs from the device zone's offset
    // at this instant.
    val pattern = if (hasDifferentOffset(zoneId, date))
        "$basePattern (z)"
    else basePattern

    return localDateTime.format(
        DateTimeFormatter.ofPattern(pattern)
    )
}






fun formatTimeOrDate(date: OffsetDateTime, context: Context, zoneId: ZoneId): String {
    val is24Hour = DateFormat.is24HourFormat(context)
    val timeFormatter = if (is24Hour)
        DateTimeFormatter.ofPattern("HH:mm")
    else
        DateTimeFormatter.ofPattern("h:mm a")

    val localDateTime = date.atZoneSameInstant(zoneId)

    return buildString {
        append(localDateTime.format(timeFormatter))
        // The date is added only when the end falls on a different calendar day in that zone than
        // the current time does. The same instant can therefore format differently depending on
        // when this is called.
        if (localDateTime.toLocalDate() != ZonedDateTime.now(zoneId).toLocalDate()) {
            append(" on ")
            append(localDateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")))
        }
    }
}

fun formatTimeOrDateSpannable(date: OffsetDateTime, context: Context, zoneId: ZoneId): SpannableString {

    val is24Hour = DateFormat.is24HourFormat(context)
    val timeFormatter = if (is24Hour)
        DateTimeFormatter.ofPattern("HH:mm")
    else
        DateTimeFormatter.ofPattern("h:mm a")

    val localDateTime = date.atZoneSameInstant(zoneId)

    return SpannableString(buildString {
        append(localDateTime.format(timeFormatter))
        if (localDateTime.toLocalDate() != ZonedDateTime.now(zoneId).toLocalDate()) {
            append(" on ")
            append(localDateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")))
        }
    }
    ).apply {
        // indexOf finds only the first "AM" or "PM". A locale whose marker text differs gets no
        // size span.
        if (indexOf("AM") != -1)
            setSpan(
                RelativeSizeSpan(0.8f),  // 80% of original size
                indexOf("AM"),  // start
                indexOf("AM") + 2,  // end
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE  // flags
            )
        if (indexOf("PM") != -1)
            setSpan(
                RelativeSizeSpan(0.8f),  // 80% of original size
                indexOf("PM"),  // start
                indexOf("PM") + 2,  // end
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE  // flags
            )
    }

}

/** As [formatTimeWithDuration], in the device's zone when [timeZone] is null. */
fun fetchTimeWithDuration(context: Context, minutes: Long, startTime: OffsetDateTime, timeZone: String?) =
    formatTimeWithDuration(context, minutes, startTime, timeZone ?: ZoneId.systemDefault().id)

/**
 * Returns (duration text, end time) where the end time is bold,
 * except for the word "on" when a date follows the time.
 */
fun formatTimeWithDuration(context: Context, minutes: Long,
                           startTime: OffsetDateTime,
                           timeZone: String, stringRes: Int = R.string.time_suffix): Pair<String, SpannableString> {
    // With the default arguments, 90 gives "1 hours 30 minutes".
    val duration = minutes.formatMinutesDuration()
    val endTime = startTime.plusMinutes(minutes)
    val formatted = SpannableString(formatTimeOrDate(endTime,
        context,
        ZoneId.of(timeZone))
    )
        // Bold the time, and the date if present, leaving "on" plain
    if (formatted.indexOf("on") == -1)
        // With no "on", meaning the same day, the whole time is bold.
        formatted.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            formatted.length,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    else { // date and time
        // Two spans leave the two letters of "on" unbolded between the time and the date.
        formatted.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            formatted.indexOf("on"),
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        formatted.setSpan(
            StyleSpan(Typeface.BOLD),
            formatted.indexOf("on") + 2,
            formatted.length,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    // The marker is shrunk after the bold spans are set, so it stays bold and gets both spans.
    if (formatted.indexOf("AM") != -1)
    formatted.setSpan(
        RelativeSizeSpan(0.8f),  // 80% of original size
        formatted.indexOf("AM"),  // start
        formatted.indexOf("AM") + 2,  // end
        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE  // flags
    )
    if (formatted.indexOf("PM") != -1)
    formatted.setSpan(
        RelativeSizeSpan(0.8f),  // 80% of original size
        formatted.indexOf("PM"),  // start
        formatted.indexOf("PM") + 2,  // end
        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE  // flags
    )
    // The duration fills the format argument of the given string resource.
    return Pair(context.getString(stringRes, duration), formatted)
}

/** As [formatPrice]; a missing amount is zero. */
fun formatAmount(value: Float?, currency: String, context: Context) = formatPrice(value ?: 0f, currency, context)

fun formatPrice(value: Float, currency: String, context: Context): String {
    return formatCurrencyForLocale(value, currency, getLanguageCode(context), getCountryCode(context))
}

/** In hours and minutes: weeks are never counted out, as the add-time screen asks ([showweeks] false). */
@Suppress("UNUSED_PARAMETER")
fun Long.formatMinutesDuration(context: Context? = null, appendMinutesText: Boolean = true, showweeks: Boolean = false): String {
    // Integer division gives whole hours. Units are never made singular: 45 gives "45 minutes",
    // 120 gives "2 hours", and 90 gives "1 hours 30 minutes".
    this.div(60).also { hours ->
        val minutes = this % 60

        if (appendMinutesText)
        return when {
            hours == 0L -> "$minutes minutes"
            minutes == 0L -> "$hours hours"
            else -> "$hours hours $minutes minutes"
        } else {
            // The short form always shows minutes when hours exist: 120 gives "2 hr 0 min".
            val durationString = if (hours > 0)
                "$hours hr $minutes min"
            else "$minutes min"
            // This branch needs a non-null context, because the !! throws without one.
            return context?.resources!!.getString(R.string.time_suffix, durationString)
        }
    }
}

fun Long.formatMinutesShort(): String {
    this.div(60).also { hours ->
        val minutes = this % 60

        // 0 gives "0 min", 60 gives "1 hr", and 75 gives "1 hr 15 min".
        return when {
            hours == 0L -> "$minutes min"
            minutes == 0L -> "$hours hr"
            hours > 0 -> "$hours hr $minutes min"
            else -> "$minutes min"
        }
    }
}

fun Float.formatDistanceImperial(): String {
    // Converts meters to feet as a Double. The exact-mile test uses whole feet, so 1609.3 m gives
    // 5280.1 ft, truncated to 5280, which gives "1 mi". Zero also passes this test and gives "0
    // mi".
    val feet = this * 3.281
    return if (feet.toInt() % 5280 == 0) {
        // Exact number of miles
        val miles = (feet / 5280).toInt()
        "$miles mi"
    } else {
        // Not exact: show 1 decimal place
        val miles = feet / 5280 // double division for decimals
        // For 500 m, 1640.5 ft is 0.3107 mi, which rounds to 0.3 and gives "0.3 mi". For 30 m,
        // 0.0186 mi is under 0.1, so the result is "98 ft".
        val rounded = roundToDecimals(miles, 1) // 1 decimal place

        if (miles < 0.1) {
            // Very close: show in feet
            val roundedFeet = feet.roundToInt()
            "$roundedFeet ft"
        } else {
            "$rounded mi"
        }
    }
}

fun Float.formatDistanceMetric(): String {
    val metersInt = this.toInt()
    return when {
        // A distance counts as exact only when it is whole meters and a multiple of 1000. The
        // Float division then prints as "2.0 km" for 2000.
        metersInt % 1000 == 0 && metersInt.toFloat() == this -> {
            // Exact number of kilometers
            val kilometers = this / 1000
            "$kilometers km"
        }
        else -> {
            // Show 1 decimal place
            val kilometers = (this / 1000).toDouble()
            val roundedKm = roundToDecimals(kilometers, 1)
            // 2500 gives "2.5 km", and 50 gives 0.05, which is under 0.1, so the result is "50 m".
            return if (kilometers < 0.1) {
                // Very close: show in meters
                val meters = this.roundToInt()
                "$meters m"
            } else {
                "$roundedKm km"
            }
        }
    }
}

fun formatBoldTime(context: Context, minutes: Long, startTime: OffsetDateTime, timeZone: String): SpannableString {
    val endTime = startTime.plusMinutes(minutes)
    val formattedTime = formatTimeOrDate(endTime, context, ZoneId.of(timeZone))
    return SpannableString(formattedTime).apply {
        // The whole end-time text is bold, and the AM/PM marker keeps its full size.
        setSpan(StyleSpan(Typeface.BOLD), 0, this.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun boldMatchedText( source: String, matched: String): SpannableStringBuilder {
    val spannable = SpannableStringBuilder(source)
    if (matched.isBlank()) return spannable

    // Uses the same first-occurrence, case-insensitive matching as makeClickableSpan, but applies
    // bold instead of a click handler.
    val start = source.indexOf(string = matched, 0, ignoreCase = true)
    val end = start + matched.length
    if (start in 0..<end) {
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

fun isValidEmail(target: CharSequence?): Boolean {
    return if (target == null) {
        false
    } else {
        // The Android email pattern must match the whole input.
        Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}

fun String.isNumeric(): Boolean {
    // Regex pattern to match optional '-' sign, followed by digits, optional decimal point
    val regex = "-?\\d+(\\.\\d+)?".toRegex()

    // Check if the entire string matches the regex
    return regex.matches(this)
}

/** Multiplies both values (null counts as 0), divides by 1000 and drops trailing zeros. **/
fun Int?.multiplyAndFormat(other:Int?): String {
    // For 250 and 4, 1000/1000.0 is 1.0, giving "1". For 1500 and 1, the result is "1.5".
    return ((other ?: 0) * (this ?: 0) / 1000.0).toString().trimTrailingZeros()
}
