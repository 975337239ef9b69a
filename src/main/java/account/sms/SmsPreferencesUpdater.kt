/*
 * Turns the screen's chosen SMS preferences into a user update, sends it through the user
 * repository and reports progress as SmsUpdateState. Each call to updateSettings posts a
 * UserUpdates value, and its switchMap starts a new repository update. The result's LOADING,
 * SUCCESS or ERROR status becomes UpdateLoading, UpdateSuccess or UpdateError. Email users may
 * also send a phone number, and a request that enables SMS without a country is turned down
 * locally with UpdateErrorPhoneNoRequired.
 */
package account.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import io.parking.core.data.Status
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService.UserUpdates
import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.UserType

class SmsPreferencesUpdater(
    userRepository: UserRepository
) {

    private val updatesSource = MutableLiveData<UserUpdates>()
    private val updatesResult = updatesSource.switchMap { updates ->
        userRepository.update(updates)
    }

    private val stateSource = MediatorLiveData<SmsUpdateState>()
    val state: LiveData<SmsUpdateState>
        get() = stateSource

    init {
        observeUpdates()
    }

    private fun observeUpdates() {
        stateSource.addSource(updatesResult) { result ->
            when (result.status!!) {
                Status.LOADING -> emitLoading()
                Status.SUCCESS -> emitSuccess()
                Status.ERROR -> emitError()
            }
        }
    }

    /**
     * The national number is sent only when a country is present; otherwise the phone field is
     * left empty, which here happens only when both SMS options are off.
     */
    private fun buildFullUpdates(newSettings: SmsPreferencesUpdate): UserUpdates {
        val userSettings = UserSettings(
            SmsPreferences.parse(newSettings.smsReceiptsEnabled),
            SmsPreferences.parse(newSettings.smsRemindersEnabled)
        )
        var phone = ""

        if (newSettings.countryIso.isNotEmpty()) {
            phone = newSettings.nationalNumber
        }
        return UserUpdates(phone = phone, settings = userSettings)
    }

    private fun buildPartialUpdates(newSettings: SmsPreferencesUpdate) = UserUpdates(
        settings = UserSettings(
            SmsPreferences.parse(newSettings.smsReceiptsEnabled),
            SmsPreferences.parse(newSettings.smsRemindersEnabled)
        )
    )

    private fun emitError() =
        stateSource.setValue(UpdateError())

    private fun emitLoading() =
        stateSource.setValue(UpdateLoading())

    private fun emitRetry() =
        stateSource.setValue(UpdateErrorPhoneNoRequired())

    private fun emitSuccess() =
        stateSource.setValue(UpdateSuccess())

    /**
     * Only UserType.EMAIL gets the update that carries a phone; any other type, including null,
     * updates just the two SMS preferences.
     */
    fun updateSettings(userType: UserType?, newSettings: SmsPreferencesUpdate) {
        if (userType == UserType.EMAIL) {
            updateEmailSettings(newSettings)
        } else {
            updatePartialSettings(newSettings)
        }
    }

    private fun updateEmailSettings(
        newSettings: SmsPreferencesUpdate
    ) {
        // Enabling SMS needs a phone number with a country
        if (newSettings.countryIso.isEmpty() &&
            (newSettings.smsReceiptsEnabled || newSettings.smsRemindersEnabled)
        ) {
            // No request is sent here, so the state goes straight to the phone-required error
            // without a loading step.
            emitRetry()
        } else {
            val updates = buildFullUpdates(newSettings)
            postUpdates(updates)
        }
    }

    private fun updatePartialSettings(
        newSettings: SmsPreferencesUpdate
    ) {
        val updates = buildPartialUpdates(newSettings)
        postUpdates(updates)
    }

    /**
     * Setting a new value while an earlier update is pending switches away from the earlier
     * result, so only the latest update's outcome is reported.
     */
    private fun postUpdates(updates: UserUpdates) =
        updatesSource.setValue(updates)

}
