/*
 * Turns a loaded user and a caller-supplied "prefs checked" flag into one navigation event. The
 * event is YesDisplaySms only when the flag is true and the user's SMS receipt or reminder prefs
 * were never set. Both sources feed the navigation mediator. A successful user is cached in
 * userLiveData and then evaluated. An error, or a success with no data, emits DoNotDisplaySms at
 * once. Because evaluation waits for both values, setPrefsChecked may be called before or after
 * the user arrives.
 */
package account.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.isNeverSet

class SmsRoutingViewModel(userRepository: UserRepository) {

    private val navigation = MediatorLiveData<SmsNavigationEvent>()
    /**
     * Loaded once at construction; its updates reach the code only through the mediator source
     * added in observeSources.
     */
    private val userResource: LiveData<Resource<User>> = userRepository.load()
    private val smsPrefsChecked = MutableLiveData<Boolean>()
    /**
     * Keeps the last successful user, so a flag set later can still be combined with it.
     */
    private val userLiveData = MutableLiveData<User>()

    init {
        observeSources()
    }

    private fun observeSources() {
        navigation.addSource(userResource) { resource ->
            handleUserResource(resource!!)
        }

        navigation.addSource(smsPrefsChecked) {
            evaluateNavigation()
        }

    }

    // Decides only once both the user and the prefs flag are known.
    private fun evaluateNavigation() {
        val user = userLiveData.value
        val checked = smsPrefsChecked.value

        user?.let { u ->
            checked?.let { prefsChecked ->
                val showRouting = isSmsPreferenceUnset(u.userSettings, prefsChecked)

                if (showRouting) {
                    navigation.value = YesDisplaySms()
                } else {
                    navigation.value = DoNotDisplaySms()
                }
            }
        }
    }

    private fun showSetupRequired() {
        navigation.setValue(DoNotDisplaySms())
    }

    private fun handleUserSuccess(resource: Resource<User>) {
        resource.data?.let { user ->
            userLiveData.value = user
            evaluateNavigation()
        } ?: run {
            // A success without data is handled like an error.
            navigation.value = DoNotDisplaySms()
        }
    }

    private fun isSmsPreferenceUnset(
        settings: UserSettings,
        prefsChecked: Boolean
    ): Boolean {
        // For example, prefsChecked true with receipts never set and reminders set gives true.
        // prefsChecked false gives false whatever the settings are.
        return prefsChecked
            && (settings.smsReceiptPrefs.isNeverSet
            || settings.smsReminderPrefs.isNeverSet)
    }

    private fun handleUserResource(resource: Resource<User>) {
        when (resource.status) {
            Status.SUCCESS -> handleUserSuccess(resource)
            // Any other status, such as loading, emits nothing and leaves the previous event in
            // place.
            Status.ERROR -> showSetupRequired()
            else -> {}
        }

    }

    /**
     * The mediator only pulls from its sources while this LiveData has an active observer.
     */
    val navigationEvents: LiveData<SmsNavigationEvent>
        get() = navigation

    fun setPrefsChecked(checked: Boolean) {
        smsPrefsChecked.setValue(checked)
    }
}
