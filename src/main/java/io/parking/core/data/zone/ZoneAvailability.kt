/*
 * Holds a zone's open flag and notifications from JSON; Gson ignores the transient updated field.
 */
package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName

data class ZoneAvailability(
    var id: Long,
    @SerializedName("is_open")
    var isOpen: Boolean,
    var notifications: ArrayList<Notification>? = arrayListOf(),
    @Transient
    var updated: Long
)
