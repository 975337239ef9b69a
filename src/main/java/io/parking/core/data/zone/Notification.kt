package io.parking.core.data.zone

/**
 * A message the zone shows before a session starts; a required one must be acknowledged first.
 */
data class Notification(
    var message: String = "",
    val required: Boolean = false
)
