package vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.AppConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.jurisdiction.Jurisdiction
import io.parking.core.data.jurisdiction.JurisdictionRepository
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import jurisdiction.JurisdictionSelection
import javax.inject.Inject

/** Adds, edits and deletes a vehicle for [VehicleEditFragment]; holds the jurisdiction picked for it. */
class VehicleViewModel @Inject constructor(
    private val vehicleRepository: VehicleRepository,
    private val jurisdictionRepository: JurisdictionRepository,
    private val configRepository: ConfigRepository
) : ViewModel() {

    enum class ErrorType { SERVER }

    val isLoading = MutableLiveData(false)
    private val errorType = MutableLiveData<ErrorType?>()
    val selectedJurisdiction = MutableLiveData<JurisdictionSelection>()
    /** The state or province picked for a card's billing address ("Ontario (ON), CA"). */
    val selectedState = MutableLiveData<String>()

    /** Whether plates must be letters and digits only; null until the config has loaded. */
    var isAutoRenewEnabled: Boolean? = null

    private var jurisdictions: List<Jurisdiction>? = null

    fun getErrorType(): LiveData<ErrorType?> = errorType

    fun selectState(state: String) {
        selectedState.value = state
    }

    fun setJurisdiction(jurisdiction: JurisdictionSelection) {
        selectedJurisdiction.value = jurisdiction
    }

    fun loadAppConfig(): LiveData<Resource<AppConfig>> = configRepository.loadConfig()

    /** The countries with their subdivisions; a failed load is a server error. */
    fun loadJurisdictions(): LiveData<Resource<List<Jurisdiction>?>> {
        val result = MediatorLiveData<Resource<List<Jurisdiction>?>>()
        result.addSource(jurisdictionRepository.loadCountries()) { resource ->
            when (resource.status) {
                Status.SUCCESS -> jurisdictions = resource.data
                Status.ERROR -> errorType.value = ErrorType.SERVER
                Status.LOADING -> {}
            }
            result.value = resource
        }
        return result
    }

    /** Picks the loaded subdivision [state] of [countryCode]; nothing when either is unknown. */
    fun callGetJurisdiction(countryCode: String?, state: String?) {
        val subdivision = jurisdictions?.firstOrNull { it.code == countryCode }
            ?.subdivisions?.firstOrNull { it.code == "$countryCode-$state" } ?: return
        setJurisdiction(JurisdictionSelection(subdivision.name, state, countryCode))
    }

    fun loadVehicle(id: Long): LiveData<Resource<Vehicle>> = vehicleRepository.get(id)

    fun deleteVehicle(id: Long): LiveData<Resource<Unit>> = tracked(vehicleRepository.delete(id))

    /** Adds the vehicle when [vehicleId] is null, else updates it, in the picked jurisdiction; this screen sets no rental expiry. */
    fun saveOrUpdateVehicle(nickname: String?, licensePlate: String, vehicleId: Long?): LiveData<Resource<Vehicle>> {
        val jurisdiction = selectedJurisdiction.value
        val stateCode = jurisdiction?.stateCode?.ifEmpty { null } ?: jurisdiction?.countryCode ?: ""
        return tracked(
            if (vehicleId == null) {
                vehicleRepository.addNew(stateCode, licensePlate, nickname, null)
            } else {
                vehicleRepository.update(vehicleId, stateCode, licensePlate, nickname, null)
            }
        )
    }

    /** isLoading is true until [source] leaves LOADING. */
    private fun <T> tracked(source: LiveData<Resource<T>>): LiveData<Resource<T>> {
        val result = MediatorLiveData<Resource<T>>()
        result.addSource(source) { resource ->
            isLoading.value = resource.status == Status.LOADING
            result.value = resource
        }
        return result
    }
}
