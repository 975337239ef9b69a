package onboarding

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import javax.inject.Inject

/** Getting started with a phone number: its country, its check, and the first code by SMS. */
class GetStartedPhoneViewModel @Inject constructor(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val authClient: AuthClient
) : ViewModel() {

    enum class ErrorType { INPUT, SERVER }

    val errorState = MutableLiveData<ErrorType?>()
    val loadingState = MutableLiveData(false)

    /** The country chosen last time, or "". */
    val savedIso: String get() = preferences.getString(KEY_ISO, "") ?: ""

    val defaultIso: String get() = context.getString(R.string.default_country_iso)

    /** The number entered last time, without its country code. */
    val initialPhone: String get() = preferences.getString(KEY_PHONE, "") ?: ""

    private val phoneUtil = PhoneNumberUtil.getInstance()

    fun start() {
        errorState.value = null
    }

    fun emailLoginEnabled(): Boolean = context.resources.getBoolean(R.bool.email_login_enabled)

    fun saveIso(iso: String) {
        preferences.edit().putString(KEY_ISO, iso).apply()
    }

    /** Whether the number (country code and number, digits only) is a valid one; INPUT if not. */
    fun validatePhone(phoneNumber: String): LiveData<Boolean> {
        val valid = try {
            phoneUtil.isValidNumber(phoneUtil.parse("+$phoneNumber", null))
        } catch (e: NumberParseException) {
            false
        }
        if (!valid) errorState.value = ErrorType.INPUT
        return MutableLiveData(valid)
    }

    /** Keeps the number for next time and has the first code sent to it by SMS. */
    fun loginWithPhone(nationalNumber: String) {
        preferences.edit().putString(KEY_PHONE, nationalNumber).apply()
        val e164 = phoneUtil.format(phoneUtil.parse(nationalNumber, savedIso), PhoneNumberUtil.PhoneNumberFormat.E164)
        authClient.requestCode(AuthService.Method.PHONE, e164).observeForever { resource ->
            loadingState.value = resource.status == Status.LOADING
            if (resource.status == Status.ERROR) errorState.value = ErrorType.SERVER
        }
    }

    companion object {
        const val KEY_ISO = "get_started_iso"
        const val KEY_PHONE = "get_started_phone"
    }
}
