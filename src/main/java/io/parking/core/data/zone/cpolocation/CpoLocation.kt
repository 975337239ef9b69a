package io.parking.core.data.zone.cpolocation

/** The charge point operator's location of a charging zone: its EVSEs. */
data class CpoLocation(
    val evses: List<EvSes>? = null
)
