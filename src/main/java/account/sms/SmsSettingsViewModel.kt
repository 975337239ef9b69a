/*
 * Merges the loader's settings and the updater's save results into one stream of SmsScreenState
 * events for the SMS settings screen. Loaded SmsSettings are cached so that saveSettings can pass
 * the user type to the updater. The settings then become either an SmsUiModel or, when a restored
 * state was set, a RestoredState carrying the restored country and phone. Save outcomes become
 * progress, close, network-error or phone-required events.
 */
package account.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.config.AppPreferences

class SmsSettingsViewModel(
    private val smsPreferencesLoader: SmsPreferencesLoader,
    private val smsPreferencesUpdater: SmsPreferencesUpdater,
    private val preferences: AppPreferences
) : ViewModel() {

    private val stateEvents = MediatorLiveData<SmsScreenState>()
    private var smsState: SmsSettings? = null
    private var sessionId: Long = 0
    private var restoredState: SmsRestoredState? = null

    /**
     * Read from app preferences on each access rather than cached.
     */
    val defaultCountry: String
        get() = preferences.defaultCountry

    init {
        observeSources()
    }

    private fun observeSources() {
        observeSmsPreferences()
        observeUpdates()
    }

    private fun observeSmsPreferences() {
        stateEvents.addSource(
            smsPreferencesLoader.state
        ) { smsState ->
            if (smsState is LoadError) {
                emitFailure()
            }
            if (smsState is SmsSettings) {
                // saveSettings relies on this cached value; until the first SmsSettings arrives,
                // saves are dropped without any event.
                this@SmsSettingsViewModel.smsState = smsState as SmsSettings?
                mapSettings(smsState)
            }
        }
    }

    private fun observeUpdates() {
        stateEvents.addSource(
            smsPreferencesUpdater.state
        ) { smsState ->
            if (smsState is UpdateLoading) {
                emitEmpty()
            }
            // Two setValue calls in a row reach active observers one after the other, so the
            // screen hides progress before it closes; errors follow the same order.
            if (smsState is UpdateSuccess) {
                emitSaving()
                emitLoading()
            }
            if (smsState is UpdateError) {
                emitSaving()
                emitFailure()
            }
            if (smsState is UpdateErrorPhoneNoRequired) {
                emitComplete()
            }
        }
    }

    private fun emitLoading() =
        stateEvents.setValue(Close())

    private fun emitSaving() =
        stateEvents.setValue(HideProgress())

    private fun emitComplete() =
        stateEvents.setValue(PhoneNumRequiredError())

    private fun emitFailure() =
        stateEvents.setValue(NetworkError())

    private fun emitEmpty() =
        stateEvents.setValue(ShowProgress())

    private fun emitState(uiModel: SmsUiModel) =
        stateEvents.setValue(uiModel)

    private fun emitResult(restoredState: RestoredState) =
        stateEvents.setValue(restoredState)

    /**
     * Restored input takes priority over loaded values and keeps only the loaded user type, so
     * setRestoredState must run before settings arrive to take effect.
     */
    private fun mapSettings(smsState: SmsSettings) {
        val restoredState = restoredState
        if (restoredState != null) emitResult(
            RestoredState(
                smsState.userType,
                restoredState.countryIso,
                restoredState.phone
            )
        ) else {
            emitState(
                SmsUiModel(
                    smsState.userSmsReceiptsEnabled,
                    smsState.userSmsReminderEnabled,
                    smsState.userType,
                    smsState.userIso,
                    smsState.phoneNationalNo
                )
            )
        }

    }

    fun saveSettings(newSettings: SmsPreferencesUpdate) {
        smsState?.let { smsPreferencesUpdater.updateSettings(it.userType, newSettings) }
    }

    fun getStateEvents(): LiveData<SmsScreenState> = stateEvents

    /**
     * Starts the loader's session lookup; without it no settings are emitted.
     */
    fun setSessionId(sessionId: Long) {
        this.sessionId = sessionId

        smsPreferencesLoader.setSessionId(sessionId)
    }

    fun setRestoredState(restoredState: SmsRestoredState?) {
        this.restoredState = restoredState
    }
}
