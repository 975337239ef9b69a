package licencePlate.entry

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import ui.opensession.OpenSessionViewModel

/**
 * Licence-plate auto pay: the plates the gates let in are the account's gated vehicles; turning
 * auto reload on registers the account's gated entry (its pass), on which the vehicle screen adds
 * plates.
 */
class LicencePlateEntryViewModel @Inject constructor(
    cardRepository: CardRepository,
    walletRepository: WalletRepository,
    private val sessionRepository: SessionRepository,
    appPreferences: AppPreferences,
    configRepository: ConfigRepository,
    private val vehicleRepository: VehicleRepository,
    private val userRepository: UserRepository,
    private val userSettings: UserSettingsProvider
) : OpenSessionViewModel(cardRepository, walletRepository, sessionRepository, appPreferences, configRepository) {

    private var user: User? = null

    val vehiclesLiveData: LiveData<Resource<List<Vehicle>>> get() = vehicleRepository.getAll()

    val sessionsLiveData: LiveData<Resource<List<Session>>> get() = sessionRepository.getAll()

    fun start() {
        updateState(currentState().copy(autoReloadEnabled = userSettings.getLprAutoReloadEnabled()))
        refresh()
    }

    fun stop() = refreshSessions()

    fun release() = setAwaitingCards(false)

    suspend fun fetchVehicles(): Resource<List<Vehicle>> = vehicleRepository.getAllAsync()

    suspend fun fetchUser(): Resource<User> = userRepository.loadAsync().also { user = it.data }

    /** The plate the session is for: the first of the gated vehicles. */
    fun getLicencePlate(): String? = user?.gated?.vehicles?.firstOrNull()?.licensePlateNumber

    fun isPaymentSelected(): Boolean = !user?.gated?.vehicles.isNullOrEmpty()

    fun hasPaymentMethod(): Boolean =
        !currentState().cards?.data.isNullOrEmpty() || !currentState().wallets?.data.isNullOrEmpty()

    /** The switch was tapped: the open sessions are checked before auto reload changes. */
    fun triggerAutoReload() = checkActiveSessions()

    fun setSetupNeeded(needed: Boolean) = updateState(currentState().copy(processing = needed))

    /** Auto reload on or off; on, the account's gated entry is registered, with the vehicles it has. */
    fun setAutoReloadEnabled(enable: Boolean) {
        userSettings.setLprAutoReloadEnabled(enable)
        updateState(currentState().copy(autoReload = true, autoReloadEnabled = enable))
        if (enable) {
            viewModelScope.launch { userRepository.updateForObriNixAsync(false, user?.gated?.vehicles.orEmpty()) }
        }
    }
}
