/*
 * Works out which SMS receipts and reminders are on by combining the current user with the zone of
 * a chosen parking session, and publishes the result as an SmsState. User data and the session's
 * zone arrive through two LiveData sources that feed one MediatorLiveData. Each successful result
 * is cached, and settings are emitted only once both user and zone are known, in whichever order
 * they arrive. No session is loaded until setSessionId is called, and the sources are observed
 * only while state has an active observer.
 */
package account.sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.google.i18n.phonenumbers.NumberParseException
import io.parking.core.data.Status
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.SmsPreferences
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.isEnabled
import io.parking.core.data.user.isNeverSet
import io.parking.core.data.user.userType
import io.parking.core.data.zone.Zone
import io.parking.core.utils.PhoneUtils

class SmsPreferencesLoader(
    private val sessionRepository: SessionRepository,
    private val phoneUtil: PhoneUtils,
    userRepository: UserRepository
) {

    private val userResult = userRepository.load()
    private val sessionIdSource = MutableLiveData<Long>()
    /**
     * switchMap drops the previous session's LiveData each time a new id is set, so only the
     * latest session's zone reaches the state.
     */
    private val sessionResult = sessionIdSource.switchMap { sessionId ->
        sessionRepository.get(sessionId!!)
    }

    private val stateSource = MediatorLiveData<SmsState>()
    val state: LiveData<SmsState>
        get() = stateSource

    private var user: User? = null
    private var zone: Zone? = null

    init {
        observeSources()
    }

    private fun observeSources() {
        // An ERROR result replaces the state with LoadError, but a later SUCCESS from either
        // source can overwrite it with settings again.
        stateSource.addSource(userResult) { result ->
            if (result.status == Status.ERROR) {
                emitError()
            }
            val userData = result.data
            if (result.status == Status.SUCCESS && userData != null) {
                user = userData
                publishSettings()
            }
        }

        stateSource.addSource(sessionResult) { result ->
            if (result.status == Status.ERROR) {
                emitError()
            }
            val session = result.data
            if (result.status == Status.SUCCESS && session != null) {
                zone = session.zone
                publishSettings()
            }
        }
    }

    /**
     * A preference that was never set falls back to the zone default; once the user has set it,
     * their own choice wins whatever the default is.
     */
    private fun resolveEnabled(enabledByDefault: Boolean, smsPrefs: SmsPreferences): Boolean {
        return if (smsPrefs.isNeverSet) {
            enabledByDefault
        } else {
            smsPrefs.isEnabled
        }
    }

    private data class PhoneNumberIso(
        val countryIso: String = "",
        val nationalNumber: String = "",
        val phoneNumberWithCode: String = ""
    )

    private fun parsePhone(phone: String?): PhoneNumberIso {
        if (phone == null) {
            return PhoneNumberIso()
        } else {
            try {
                // Numbers without an international prefix are read as US numbers; a null or
                // unparsable phone gives empty fields rather than an error.
                val number = phoneUtil.parse(phone, "US")
                val countryIso = phoneUtil.getRegionCodeForCountryCode(number.countryCode)
                val nationalNumber = phoneUtil.formatNationalNumber(number, countryIso)
                val phoneNumberWithCode = phoneUtil.formatWithCountryCode(number)
                return PhoneNumberIso(countryIso, nationalNumber, phoneNumberWithCode)
            } catch (npe: NumberParseException) {
                return PhoneNumberIso()
            }

        }
    }

    private fun emitError() {
        stateSource.setValue(LoadError())
    }

    private fun publishSettings() {
        val currentUser = user
        val currentZone = zone
        // Nothing is emitted until both caches hold values, so the first emission waits for
        // whichever source is slower.
        if (currentUser != null && currentZone != null) {
            val settings = currentUser.userSettings
            val zoneSettings = currentZone.settings
            val phoneNumberIso = parsePhone(currentUser.phone)

            // Zone defaults apply while the user has not chosen one of the SMS preferences
            val isZoneOverwrite = zoneSettings.smsEnabled && (
                    settings.smsReminderPrefs.isNeverSet || settings.smsReceiptPrefs.isNeverSet)

            // Example: zone SMS is enabled, the reminder is never set and the receipt is set to
            // disabled. Receipts stay disabled through resolveEnabled, and reminders take the
            // zone's default. With zone SMS off, never-set values are read with isEnabled
            // directly.
            val smsReceiptsEnabled = if (isZoneOverwrite) resolveEnabled(
                zoneSettings.smsReceiptsEnabledByDefault,
                settings.smsReceiptPrefs
            )
            else settings.smsReceiptPrefs.isEnabled

            val smsRemindersEnabled = if (isZoneOverwrite) resolveEnabled(
                zoneSettings.smsRemindersEnabledByDefault,
                settings.smsReminderPrefs
            )
            else settings.smsReminderPrefs.isEnabled

            emit(
                SmsSettings(
                    currentUser.userType,
                    smsReceiptsEnabled,
                    smsRemindersEnabled,
                    phoneNumberIso.countryIso,
                    phoneNumberIso.nationalNumber
                )
            )
        }
    }

    private fun emit(settings: SmsSettings) =
        stateSource.setValue(settings)

    /**
     * Must be called before any settings can appear, since publishSettings needs the session's
     * zone.
     */
    fun setSessionId(sessionId: Long) =
        sessionIdSource.setValue(sessionId)
}
