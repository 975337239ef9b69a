/*
 * Holds menu-visibility flags and dynamic menu links that callers set, exposes the repository's
 * config LiveData, and turns the event bus's account and session state flows into boolean LiveData
 * for the UI to observe.
 */
package app.account.overview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.config.DynamicMenuLink
import io.parking.core.config.AppConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.utils.EventBus
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import javax.inject.Inject

class AccountViewModel @Inject constructor(
    private val settingsRepo: ConfigRepository,
    eventBus: EventBus
) : ViewModel() {

    /**
     * Not cached: every read calls loadConfig() again, so each access goes back to the repository.
     */
    val settingsResource: LiveData<Resource<AppConfig>>
        get() = settingsRepo.loadConfig()

    /**
     * These flags start as null, meaning not known yet; HomeMenuAdapter adds items only when a
     * flag is exactly true.
     */
    var showResources: Boolean? = null
    var showObriNix: Boolean? = null
    var showLicencePlate: Boolean? = null
    var showEvCharging: Boolean? = null
    var showCurbsideSos: Boolean? = null
    /**
     * Stays empty until a caller assigns a list; nothing in this class fills it.
     */
    var dynamicMenuLinks: List<DynamicMenuLink> = emptyList()
    /**
     * True only while the bus reports ACTIVE, false for any other state, and without a value until
     * the first emission.
     */
    val accountActive = MutableLiveData<Boolean>()
    val sessionActive = MutableLiveData<Boolean>()

    init {
        // Both collectors run in viewModelScope, so they stop when the ViewModel is cleared;
        // postValue lets the flows emit on any thread.
        viewModelScope.launch {
            eventBus.accountState.onEach { accountActive.postValue(it == EventBus.EventBusState.ACTIVE) }.collect()
        }

        viewModelScope.launch {
            eventBus.sessionState.onEach { sessionActive.postValue(it == EventBus.EventBusState.ACTIVE) }.collect()
        }
    }
}
