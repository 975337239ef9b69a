package vehicles

import io.parking.core.data.vehicle.Vehicle

/** How a vehicle is named on the session cards. */
object VehicleFormatter {

    /** The vehicle's licence plate number, as entered. */
    fun formatPlate(vehicle: Vehicle): String = vehicle.licensePlateNumber
}

/** How a picked vehicle is shown: its nickname with its plate, or the plate alone. */
fun formatVehicle(vehicle: Vehicle): String =
    vehicle.nickname?.takeIf { it.isNotEmpty() }?.let { "$it ${vehicle.licensePlateNumber}" } ?: VehicleFormatter.formatPlate(vehicle)
