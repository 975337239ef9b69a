package obrinix

import androidx.lifecycle.LiveData
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.GatedPass
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import ui.opensession.OpenSessionViewModel

/**
 * Gated parking: with auto reload on, the wallet pays the gated sessions, and the account gets its
 * gate pass (the token whose QR code the gates read at entry and exit).
 */
class ObriNixViewModel @Inject constructor(
    cardRepository: CardRepository,
    walletRepository: WalletRepository,
    private val sessionRepository: SessionRepository,
    appPreferences: AppPreferences,
    configRepository: ConfigRepository,
    private val userRepository: UserRepository,
    private val userSettings: UserSettingsProvider
) : OpenSessionViewModel(cardRepository, walletRepository, sessionRepository, appPreferences, configRepository) {

    var showGooglePayButton = false

    /** Loads the cards, wallets and config, the user with its pass, and the open sessions. */
    fun fetchActiveSessions() {
        updateState(currentState().copy(autoReloadEnabled = userSettings.getAutoReloadEnabled()))
        refresh()
        val user = userRepository.load()
        state.addSource(user) { updateState(currentState().copy(user = it)) }
        val sessions = sessionRepository.getAll()
        state.addSource(sessions) { updateState(currentState().copy(openSessions = it)) }
    }

    fun setGatedSessionActive(active: Boolean) = updateState(currentState().copy(processing = active))

    /** The place gated parking is at, as the texts name it. */
    fun getParkingName(): String =
        currentState().config?.featureFlags?.gatedLocationPhrase ?: appPreferences.getLocationName()

    /** The switch was tapped: the open sessions are checked before auto reload changes. */
    fun setAutoReloadEnabledValue() = checkActiveSessions()

    /**
     * Auto reload on or off: it takes effect once the server has answered with the account's gate
     * pass (asked for with the vehicles the entry has), so the screen still reads the former value.
     */
    fun setAutoReloadPending(enable: Boolean) {
        userSettings.setAutoReloadAcknowledgement(true)
        val vehicles = currentState().user?.data?.gated?.vehicles.orEmpty().map { it.id }
        val gated = userRepository.updateForObriNix(UserService.UpdateGatedToken(false, vehicles))
        state.addSource(gated) {
            if (it.status == Status.LOADING) return@addSource
            state.removeSource(gated)
            userSettings.setAutoReloadEnabled(enable && it.status == Status.SUCCESS)
            updateState(currentState().copy(gated = it, autoReload = true, autoReloadEnabled = enable && it.status == Status.SUCCESS))
        }
    }

    fun gateImmediateToken(): LiveData<Resource<GatedPass>> = userRepository.gatePass()
}
