package io.parking.core.data.session.notifications

import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.session.OffsetDateTimeAdapter
import org.threeten.bp.OffsetDateTime

/**
 * A session's reminders: the warning at warningTimeInMillis (leadTimeMinutes before the end) and
 * the expiry at sessionEndTime, shown in the zone's time zone. Travels as JSON in the alarm's
 * intent and in SessionPreferences.
 */
data class SessionNotification(
    val id: Long,
    @JsonAdapter(OffsetDateTimeAdapter::class)
    val sessionEndTime: OffsetDateTime,
    val timeZone: String,
    val warningTimeInMillis: Long,
    val leadTimeMinutes: Long = 0,
    val zoneNumber: String
)
