package extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import io.parking.core.R
import io.parking.core.data.session.Session
import io.parking.core.utils.TimeProvider
import java.util.Locale
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.TextStyle

object DisposableExtensions {

    /**
     * Drops the whitespace from a comma-separated list, so "US, CA" gives "US,CA". An empty input
     * stays empty.
     */
    fun normalizeList(raw: String): String = raw.filterNot { it.isWhitespace() }

    /**
     * The time from start to now as hours, minutes and seconds, two digits each: 1 h 5 min 9 s
     * gives ("01", "05", "09"). Hours are not capped at a day.
     */
    fun formatTimeParts(now: OffsetDateTime, context: Context, start: OffsetDateTime): Triple<String, String, String> {
        val seconds = org.threeten.bp.Duration.between(start, now).seconds
        val locale = app.format.getCurrentLocale(context)
        return Triple(
            String.format(locale, "%02d", seconds / 3600),
            String.format(locale, "%02d", seconds / 60 % 60),
            String.format(locale, "%02d", seconds % 60)
        )
    }

    /**
     * The day of date as seen from now: "Today", "Tomorrow", else the weekday's name (in now's
     * offset).
     */
    fun formatDay(now: OffsetDateTime, context: Context, date: OffsetDateTime): String {
        val day = date.atZoneSameInstant(now.offset).toLocalDate()
        return when (day) {
            now.toLocalDate() -> context.getString(R.string.today)
            now.toLocalDate().plusDays(1) -> context.getString(R.string.tomorrow)
            else -> day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        }
    }

    /**
     * A session runs until its end time; one whose end equals now already counts as ended. An open
     * entry/exit session (no end time yet) runs.
     */
    fun isActive(session: Session): Boolean = session.endTime?.isAfter(TimeProvider.now()) ?: true

    /** The drawable [id] drawn at its own size (vector and shape drawables too), as a notification's large icon. */
    fun bitmapFromResource(resources: Resources, id: Int): Bitmap? =
        ResourcesCompat.getDrawable(resources, id, null)?.toBitmap()

    /** The colour [id] in the current theme. */
    fun getColorValue(resources: Resources, id: Int): Int = ResourcesCompat.getColor(resources, id, null)
}
