package io.parking.core.data.space

import com.google.gson.annotations.SerializedName
import io.parking.core.data.zone.Notification

/**
 * A numbered space of a zone, as a session or a saved quick-park session names it; whether it can
 * be parked in now, its notices and the policy shown for it.
 */
data class Space(
    val id: Long,
    val number: String? = null,
    val zoneId: Long? = null,
    @SerializedName("is_open") val isOpen: Boolean = true,
    val notifications: List<Notification>? = null,
    @SerializedName("space_policy") val spacePolicy: String? = null
)
