package vehicles

import io.parking.core.data.vehicle.Vehicle

/** How a vehicle is named on the session cards. */
object VehicleFormatter {

    /** The vehicle's licence plate number, as entered. */
    fun formatPlate(vehicle: Vehicle): String = vehicle.licensePlateNumber
}
