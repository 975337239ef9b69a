package vehicles

import io.parking.core.data.vehicle.Vehicle

/** How a vehicle is named in lists: its nickname, or its plate when it has none. */
fun Vehicle.displayName(): String = nickname?.takeIf { it.isNotEmpty() } ?: licensePlateNumber
