/*
 * Holds a space's open flag, read from JSON key is_open through Gson, plus notifications; Gson
 * skips the transient updated field.
 */
package io.parking.core.data.space

import com.google.gson.annotations.SerializedName

import io.parking.core.data.zone.Notification

data class SpaceAvailability(
    var id: Long,
    @SerializedName("is_open")
    var isOpen: Boolean,
    var notifications: ArrayList<Notification>? = arrayListOf(),
    @Transient
    var updated: Long
)
