/*
 * Carries a single-delivery Boolean event and a selected vehicle id between screens that share it.
 */
package app.vehiclelist

import androidx.lifecycle.ViewModel
import app.format.SingleLiveEvent

class VehicleSharedViewModel : ViewModel() {
    val dialogEvents = SingleLiveEvent<Boolean>()
    var selectedVehicleId: Long? = null
}
