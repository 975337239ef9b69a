package app.display

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone

/**
 * Plain vars hold the selection; only the confirmation is observable, via confirmedLiveData.
 */
class ParkingSelectionViewModel : ViewModel() {
    var zone: Zone? = null
    var space: Space? = null
    var vehicle: Vehicle? = null
    /**
     * Setting this does not update confirmedLiveData, or the reverse.
     */
    var confirmed: Boolean? = null

    val confirmedLiveData = MutableLiveData<Boolean>()

}
