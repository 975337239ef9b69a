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

    fun setFeatureEnabled(enabled: Boolean?) { confirmed = enabled }

    val confirmedLiveData = MutableLiveData<Boolean>()

    /** A wallet bought for the parking failed: the checkout hears of it. */
    private val walletError = MutableLiveData<Boolean>()

    fun walletError(): MutableLiveData<Boolean> = walletError

    fun selectedZone(): Zone? = zone

    fun selectedSpace(): Space? = space

    fun selectedVehicle(): Vehicle? = vehicle

    /** Parking by a zone (its number or the map), not by a vehicle alone. */
    fun isZoneFlow(): Boolean? = zone != null

}
