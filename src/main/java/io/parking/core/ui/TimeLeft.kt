/*
 * Turns the gap between two instants into a localized "time left" string, in a long form
 * (timeLeft) and a short form (timeLeftShort). Both take the absolute difference in whole epoch
 * seconds, split it into total minutes, hours and days with their remainders, pick plural words
 * from the remainders, and then choose one string resource by the size of the gap. The two
 * functions use the same arithmetic and thresholds and differ only in the plural and string
 * resources they read.
 */
package io.parking.core.ui

import android.content.Context
import app.format.capitalizeFirst
import app.format.getCurrentLocale
import io.parking.core.R
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.TextStyle
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Formats the gap between this time and to in either direction, since the difference is taken as
 * absolute. Example: 3725 s gives minutes 62, hours 1 and days 0, so remHours is 1,
 * remMinutes is 62 % 60 = 2 and remSeconds is 3725 % 60 = 5, which selects the
 * hours-and-minutes layout.
 */
fun OffsetDateTime.timeLeft(context: Context, to: OffsetDateTime): String {

    val resources = context.resources
    // toEpochSecond drops fractions of a second, and abs makes a past `to` give the same result as
    // a future one.
    val duration = abs(to.toEpochSecond() - this.toEpochSecond())

    val secondsPerMinute = TimeUnit.MINUTES.toSeconds(1)
    val minutesPerHour = TimeUnit.HOURS.toMinutes(1)
    val hoursPerDay = TimeUnit.DAYS.toHours(1)

    // These are running totals, each floor-divided from the one before, so a 26-hour gap gives
    // hours 26 and days 1.
    val minutes = duration / secondsPerMinute
    val hours = minutes / minutesPerHour
    val days = hours / hoursPerDay

    // The remainders are what the strings print; the totals only choose the case below.
    val remMinutes = minutes % minutesPerHour
    val remHours = hours % hoursPerDay
    val remSeconds = duration % secondsPerMinute

    // Each plural word takes its quantity from the remainder printed beside it, not from the
    // total.
    val hrStr = resources.getQuantityString(R.plurals.hrStr, remHours.toInt())
    val mStr = resources.getQuantityString(R.plurals.minuteStr, remMinutes.toInt())
    val sStr = resources.getQuantityString(R.plurals.secStr, remSeconds.toInt())

    // The layout depends on how much time is left:
    //   a day or more -> month and day
    //   1 to 23 hours -> hours and minutes
    //   10 to 59 minutes -> minutes
    //   1 to 9 minutes -> minutes and seconds
    //   otherwise -> seconds
    return when {
        // The cases are tried in order, so every later case has days 0; this one prints the date
        // of `to` instead of a count.
        days > 0L -> {
            // The short month name comes from the app's current locale and is capitalized before
            // it is inserted.
            val monthShort =
                to.month.getDisplayName(
                    TextStyle.SHORT,
                    getCurrentLocale(context)
                )
            resources.getString(
                R.string.time_left_month_day,
                monthShort.capitalizeFirst(),
                to.dayOfMonth
            )
        }
        // Because days is 0 here, hours is below 24 and equals remHours.
        hours in 1..23 -> resources.getString(
            R.string.time_left_hrs_mins,
            remHours,
            hrStr,
            remMinutes,
            mStr
        )
        // Because hours is 0 here, remMinutes equals minutes.
        minutes in 10..59 -> {

            resources.getString(
                R.string.time_left_mins,
                remMinutes,
                mStr
            )
        }
        // For example, 60 s gives minutes 1 and remSeconds 0, so this prints 1 minute and 0
        // seconds; anything under 60 s falls through to the seconds-only case.
        minutes in 1..9 -> {
            resources.getString(
                R.string.time_left_mins_secs,
                remMinutes,
                mStr,
                remSeconds,
                sStr
            )
        }
        else -> resources.getString(
            R.string.time_left_secs,
            remSeconds,
            sStr
        )
    }
}

/**
 * Same computation and cases as timeLeft, with the short plural and string resources.
 */
fun OffsetDateTime.timeLeftShort(context: Context, to: OffsetDateTime): String {

    val resources = context.resources
    val duration = abs(to.toEpochSecond() - this.toEpochSecond())

    val secondsPerMinute = TimeUnit.MINUTES.toSeconds(1)
    val minutesPerHour = TimeUnit.HOURS.toMinutes(1)
    val hoursPerDay = TimeUnit.DAYS.toHours(1)

    val minutes = duration / secondsPerMinute
    val hours = minutes / minutesPerHour
    val days = hours / hoursPerDay

    val remMinutes = minutes % minutesPerHour
    val remHours = hours % hoursPerDay
    val remSeconds = duration % secondsPerMinute

    val hrStr = resources.getQuantityString(R.plurals.hrStrShort, remHours.toInt())
    val mStr = resources.getQuantityString(R.plurals.minuteStrShort, remMinutes.toInt())
    val sStr = resources.getQuantityString(R.plurals.secStrShort, remSeconds.toInt())

    return when {
        days > 0L -> {
            val monthShort =
                to.month.getDisplayName(
                    TextStyle.SHORT,
                    getCurrentLocale(context)
                )
            resources.getString(
                R.string.time_left_month_day_short,
                monthShort.capitalizeFirst(),
                to.dayOfMonth
            )
        }
        hours in 1..23 -> resources.getString(
            R.string.time_left_hrs_mins_short,
            remHours,
            hrStr,
            remMinutes,
            mStr
        )
        minutes in 10..59 -> resources.getString(
            R.string.time_left_mins_short,
            remMinutes,
            mStr
        )
        minutes in 1..9 -> resources.getString(
            R.string.time_left_mins_secs_short,
            remMinutes,
            mStr,
            remSeconds,
            sStr
        )
        else -> resources.getString(
            R.string.time_left_secs_short,
            remSeconds,
            sStr
        )
    }
}
