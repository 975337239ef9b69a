package app.format

import android.content.Context

/** A duration in minutes as the pickers show it, e.g. 135 as "2 hr 15 min". */
fun formatDuration(minutes: Long, context: Context? = null): String = minutes.formatMinutesShort()
