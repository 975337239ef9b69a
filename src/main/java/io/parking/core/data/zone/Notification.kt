package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName

/**
 * A message the zone shows before a session starts; a required one must be acknowledged first. A
 * closed space's notice may allow parking there for free.
 */
data class Notification(
    var message: String = "",
    val required: Boolean = false,
    @SerializedName("free_parking_allowed") val freeParkingAllowed: Boolean = false
)
