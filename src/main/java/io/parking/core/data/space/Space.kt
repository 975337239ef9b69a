package io.parking.core.data.space

/** A numbered space of a zone, as a session or a saved quick-park session names it. */
data class Space(
    val id: Long,
    val number: String? = null,
    val zoneId: Long? = null
)
