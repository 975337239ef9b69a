package io.parking.core.data.zone.cpolocation

import com.google.gson.annotations.SerializedName

/**
 * One charger (EVSE) with its connectors. The server's status string is read through status();
 * an unknown one is UNKNOWN.
 */
data class EvSes(
    val uid: String = "",
    @SerializedName("status")
    val statusName: String? = null,
    @SerializedName("physical_reference")
    val physicalReference: String? = null,
    val connectors: List<Connectors> = emptyList()
) {
    fun status(): Status = Status.entries.firstOrNull { it.name == statusName } ?: Status.UNKNOWN

    enum class Status {
        AVAILABLE, BLOCKED, CHARGING, INOPERATIVE, OUTOFORDER, PLANNED, REMOVED, RESERVED, UNKNOWN
    }
}
