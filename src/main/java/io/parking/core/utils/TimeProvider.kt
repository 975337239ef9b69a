package io.parking.core.utils

import android.content.Context
import com.jakewharton.threetenabp.AndroidThreeTen
import org.threeten.bp.OffsetDateTime

/** The app's clock: start-up loads the time-zone rules, then now() gives the time in this zone. */
object TimeProvider {
    val instance: TimeProvider
        get() = this

    fun initialize(context: Context) = AndroidThreeTen.init(context)

    fun now(): OffsetDateTime = OffsetDateTime.now()
}
