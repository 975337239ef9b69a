package pager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.parking.core.config.AppConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.device.DeviceService
import io.parking.core.utils.EventBus
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import logging.Logger

/**
 * The tab shell's state: the app config that decides its pages, whether someone is signed in, and
 * a flag that asks for the active-session page when a session has become active elsewhere.
 */
class PagerViewModel @Inject constructor(
    private val configRepository: ConfigRepository,
    private val tokenRepository: TokenRepository,
    private val deviceService: DeviceService,
    private val schedulerPool: SchedulerPool,
    eventBus: EventBus
) : ViewModel() {

    private val disposables = CompositeDisposable()

    val config: LiveData<Resource<AppConfig>> = configRepository.loadConfig()

    private val sessionEventData = MutableLiveData(false)

    /** True once a session has become active, until [resetSession]. */
    val sessionEvents: LiveData<Boolean> get() = sessionEventData

    /**
     * Whether someone is signed in, worked out again each time it gets an observer; false asks
     * the navigation to take over (the session ended while the app was away).
     */
    val activeSessionState: LiveData<Boolean> = object : LiveData<Boolean>() {
        override fun onActive() {
            value = tokenRepository.authenticated()
        }
    }

    init {
        viewModelScope.launch {
            eventBus.sessionState.drop(1).collect { state ->
                if (state == EventBus.EventBusState.ACTIVE) sessionEventData.value = true
            }
        }
    }

    fun resetSession() {
        sessionEventData.value = false
    }

    fun withAuthState(block: (Boolean) -> Unit) {
        block(tokenRepository.authenticated())
    }

    /** Registers the device with the account; a failure is only logged. */
    fun registerDevice(androidId: String?, appId: String) {
        disposables.add(
            deviceService.registerDevice(androidId.orEmpty(), appId)
                .subscribeOn(schedulerPool.io)
                .observeOn(schedulerPool.mainThread)
                .subscribe({}, { error -> Logger.error(error, "PagerViewModel", "Device registration failed") })
        )
    }

    override fun onCleared() {
        disposables.dispose()
    }
}
