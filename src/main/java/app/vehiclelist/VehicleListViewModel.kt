/*
 * Supplies the vehicle list LiveData from the repository and works out, once per instance, whether
 * auto-reload is enabled. reload swaps in a fresh LiveData, so observers must re-register.
 */
package app.vehiclelist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Status
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import kotlinx.coroutines.launch
import javax.inject.Inject

class VehicleListViewModel @Inject constructor(
        private val repository: VehicleRepository,
        private val userRepository: UserRepository,
        private val settingsProvider: UserSettingsProvider,
        private val settingsRepository: ConfigRepository
) : ViewModel() {
    var vehicles = repository.getAll()
        private set

    var autoReloadEnabled: Boolean = false
        private set

    init {
        loadUser()
    }

    fun reload() {
        // This assigns a new LiveData rather than updating the old one.
        vehicles = repository.getAll()
    }

    private fun loadUser() {
        viewModelScope.launch {
            val user = userRepository.loadAsync()
            when (user.status) {
                // The flag is true only if the user load succeeded with a gated user token, the
                // auto-reload setting is on and the feature flag is on. Any other status, or
                // reading the flag before the coroutine finishes, leaves it false.
                Status.SUCCESS -> autoReloadEnabled = (user.data?.gated?.gatedToken?.userToken != null &&
                        settingsProvider.getLprAutoReloadEnabled() &&
                        settingsRepository.getCurrentConfig().featureFlags.licencePlateEntryEnabled)
                else -> {}
            }
        }
    }
}
