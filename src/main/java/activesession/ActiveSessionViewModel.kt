package activesession

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import android.content.Context
import app.marketing.OpenSessionData
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.data.zone.cpolocation.EvSes
import io.parking.core.utils.TimeProvider
import javax.inject.Inject
import kotlinx.coroutines.delay

/**
 * The active-sessions tab's state: the user's parking sessions (active and recent), the open gated
 * ("qrgated") and EV charging ("ocpi_ev") sessions, recent sessions to park again, the saved
 * quick-park sessions, and the warnings the user has dismissed; the signed-in user (their gated
 * token) and their wallets.
 */
class ActiveSessionViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    val configRepository: ConfigRepository,
    private val userRepository: UserRepository,
    private val walletRepository: WalletRepository,
    private val zoneRepository: ZoneRepository
) : ViewModel() {

    data class ViewState(
        val isLoading: Boolean = false,
        val sessions: List<Session> = emptyList(),
        val gatedSessions: List<Session> = emptyList(),
        val evSessions: List<Session> = emptyList(),
        val upcomingSessions: List<Session> = emptyList(),
        val isUpcomingLoading: Boolean = false,
        val savedSessions: List<SessionService.QPSavedSessionResponse> = emptyList(),
        val isSavedSessionLoading: Boolean = false,
        val warning: WarningType? = null,
        val config: AppConfig? = null,
        val longSessionWarningDismissed: Boolean? = null,
        val requiresParkingWarningDismissed: Boolean? = null,
        val cardExpiresSoonDismissed: Boolean? = null,
        val cardExpiredDismissed: Boolean? = null,
        val user: User? = null,
        val walletState: OpenSessionData? = null,
        // A zone chosen to park in, and the quote asked for it, which the tab opens checkout for.
        val zone: Zone? = null,
        val zoneId: Long? = null,
        val zoneNumber: String? = null,
        val zoneName: String? = null,
        val spaceOrLpn: String? = null,
        val zoneSmsEnabled: Boolean? = null,
        val isCommercialZoneSelected: Boolean? = null,
        val isWalletOnly: Boolean? = null,
        val quoteId: Long? = null,
        val quoteError: String? = null
    ) {
        enum class WarningType {
            NONE,
            QUOTE_REQUEST,
            QUICK_PARK_UNAVAILABLE,
            SESSIONS_UNAVAILABLE,
            SINGLE_ZONE_CLOSED,
            ZONE_REQUEST,
            RETRY_CALL
        }
    }

    private val _state = MediatorLiveData<ViewState?>()
    val state: LiveData<ViewState?> = _state

    /** Ticks once a second with the clock's time in milliseconds, while observed. */
    val notifications: LiveData<Long> = liveData {
        while (true) {
            emit(TimeProvider.now().toInstant().toEpochMilli())
            delay(1000)
        }
    }

    private var sessionsSource: LiveData<Resource<List<Session>>>? = null
    private var savedSource: LiveData<Resource<List<SessionService.QPSavedSessionResponse>>>? = null
    private var userSource: LiveData<Resource<User>>? = null
    private var walletsSource: LiveData<Resource<List<Wallet>>>? = null
    private var quickParkDialogShown = false
    private var newSessionPromptSeen = false

    private fun update(change: (ViewState) -> ViewState) {
        _state.value = change(_state.value ?: ViewState(config = configRepository.getCurrentConfig()))
    }

    /** Loads the sessions and the saved quick-park sessions. */
    fun load() {
        sessionsSource?.let { _state.removeSource(it) }
        val sessions = sessionRepository.getAll()
        sessionsSource = sessions
        _state.addSource(sessions) { resource -> onSessions(resource) }
        userSource?.let { _state.removeSource(it) }
        val user = userRepository.load()
        userSource = user
        _state.addSource(user) { resource ->
            resource.data?.let { loaded -> update { it.copy(user = loaded, walletState = it.walletState?.copy(token = loaded.gated?.gatedToken)) } }
        }
        walletsSource?.let { _state.removeSource(it) }
        val wallets = walletRepository.getWallets(true)
        walletsSource = wallets
        _state.addSource(wallets) { resource ->
            resource.data?.let { list ->
                update {
                    it.copy(
                        walletState = OpenSessionData(
                            obriNixEnabled = isGatedEnabled(),
                            evChargingEnabled = isEvEnabled(),
                            hasFunding = list.isNotEmpty(),
                            token = it.user?.gated?.gatedToken,
                            wallets = list
                        )
                    )
                }
            }
        }
        reload()
    }

    fun refresh() = load()

    /** Reloads the saved quick-park sessions. */
    fun reload() {
        savedSource?.let { _state.removeSource(it) }
        val saved = sessionRepository.getQuickParkSessions()
        savedSource = saved
        _state.addSource(saved) { resource ->
            update {
                it.copy(
                    savedSessions = resource.data ?: it.savedSessions,
                    isSavedSessionLoading = resource.status == Status.LOADING,
                    // A sessions warning already up is not replaced by this one.
                    warning = if (resource.status == Status.ERROR && (it.warning == null || it.warning == ViewState.WarningType.NONE)) {
                        ViewState.WarningType.QUICK_PARK_UNAVAILABLE
                    } else {
                        it.warning
                    }
                )
            }
        }
    }

    /**
     * Splits the sessions: open gated and EV sessions apart, every other session (active or
     * ended) in sessions, and the ended ones, one a zone, newest first, as sessions to park again.
     */
    private fun onSessions(resource: Resource<List<Session>>) {
        val now = TimeProvider.now()
        val all = resource.data
        update { state ->
            if (all == null) {
                state.copy(
                    isLoading = resource.status == Status.LOADING,
                    isUpcomingLoading = resource.status == Status.LOADING,
                    warning = if (resource.status == Status.ERROR) ViewState.WarningType.SESSIONS_UNAVAILABLE else state.warning
                )
            } else {
                val open = { s: Session -> s.endTime?.isAfter(now) ?: true }
                val parking = all.filter { it.entryexittype != "qrgated" && it.entryexittype != "ocpi_ev" }
                state.copy(
                    isLoading = false,
                    isUpcomingLoading = false,
                    sessions = parking,
                    gatedSessions = all.filter { it.entryexittype == "qrgated" && open(it) },
                    evSessions = all.filter { it.entryexittype == "ocpi_ev" && open(it) },
                    upcomingSessions = parking.filter { !open(it) }
                        .sortedByDescending { it.endTime }
                        .distinctBy { it.zone.id },
                    config = configRepository.getCurrentConfig()
                )
            }
        }
    }

    /** The sessions to park again, kept to the given zones. */
    fun getSessionsFor(zoneIds: List<Long>): List<Session> =
        _state.value?.upcomingSessions?.filter { zoneIds.contains(it.zone.id) } ?: emptyList()

    fun saveQuickPark(body: SessionService.QuickParkSessionBody) = sessionRepository.saveQuickPark(body)

    fun deleteQuickPark(id: String) = sessionRepository.deleteQuickPark(id)

    fun clearQuoteError() = update { it.copy(warning = ViewState.WarningType.NONE) }

    fun dismissLongOpenSessionWarning(dismissed: Boolean) = update { it.copy(longSessionWarningDismissed = dismissed) }

    fun dismissRequiresParkingWarning(dismissed: Boolean) = update { it.copy(requiresParkingWarningDismissed = dismissed) }

    fun dismissCardExpiresSoon(dismissed: Boolean) = update { it.copy(cardExpiresSoonDismissed = dismissed) }

    fun dismissCardExpired(dismissed: Boolean) = update { it.copy(cardExpiredDismissed = dismissed) }

    fun isGatedEnabled(): Boolean = configRepository.getCurrentConfig().featureFlags.obriNixEnabled == true

    fun isEvEnabled(): Boolean = configRepository.getCurrentConfig().featureFlags.evChargingEnabled

    /** The gated QR dialog is open: shown again when the tab's view is made anew. */
    fun setQuickParkDialogShown(shown: Boolean) {
        quickParkDialogShown = shown
    }

    fun shouldShowGatedDialog(): Boolean = quickParkDialogShown

    /** The user has a gated token to show at the gate. */
    fun isGatedReady(): Boolean = _state.value?.user?.gated?.gatedToken?.userToken != null

    /** A gated user is shown their pass (the token prompt) once before a new session is created. */
    fun isNewSessionRequired(): Boolean = isGatedEnabled() && isGatedReady() && !newSessionPromptSeen

    fun markSeen() {
        newSessionPromptSeen = true
    }

    fun clearZoneSelection() = update { it.copy(zone = null) }

    fun resetNewSession() = update { it.copy(quoteId = null) }

    /** What the operator calls a parking location ("Zone" unless the config names it). */
    fun getLocationType(context: Context): String =
        configRepository.getCurrentConfig().locale.ifEmpty { context.getString(R.string.location_type) }

    /** Loads the zone with its chargers and tells whether it has a charger (one not removed) to charge at. */
    fun checkEvChargingAvailable(zoneId: Long, onResult: (Boolean) -> Unit) {
        val zone = zoneRepository.getZoneById(zoneId, true)
        zone.observeForever(object : Observer<Resource<Zone>> {
            override fun onChanged(value: Resource<Zone>) {
                if (value.status == Status.LOADING) return
                zone.removeObserver(this)
                val chargers = value.data?.chargingZones.orEmpty().flatMap { it.cpoLocation?.evses.orEmpty() } +
                    value.data?.chargingPorts.orEmpty()
                onResult(chargers.any { it.status() != EvSes.Status.REMOVED })
            }
        })
    }

    /** A push arrived: the config is fetched anew and the sessions reloaded, so the tab and its popups follow. */
    suspend fun notifyPopup() {
        val config = configRepository.fetchConfig()
        update { it.copy(config = config) }
        refresh()
    }

    private val stopped = MutableLiveData<Boolean>()

    /** Set when session detail has stopped a session. */
    fun sessionStopped(): MutableLiveData<Boolean> = stopped
}
