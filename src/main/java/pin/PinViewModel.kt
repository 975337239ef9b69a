/*
 * Holds the PIN screen's state in LiveData. [setPin] and [setSubmitAttempted] both feed pinValid,
 * which recomputes validity from them together. [login] sends the PIN straight away; [createPin]
 * and [resetPin] first require it to equal the PIN given to [setFirstPin] and not be weak, posting
 * an error and sending nothing otherwise. [send] maps each status of the auth call onto loading,
 * success and error.
 */
package pin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.MismatchedInputException
import io.parking.core.data.auth.WeakCredentialException
import io.parking.core.data.auth.WrongCredentialException
import javax.inject.Inject

/** The PIN screen's state: what step it is on, the PIN typed, and the server's answer. */
class PinViewModel @Inject constructor(private val authClient: AuthClient) : ViewModel() {

    /** The steps, stored by ordinal in the screen's arguments. */
    enum class PinMode { Enter, Create, ConfirmRegister, Reset, ConfirmReset }

    private val mode = MutableLiveData<PinMode>()
    private val pin = MutableLiveData("")
    private val error = MutableLiveData<Exception?>()
    private val success = MutableLiveData<Boolean>()
    private val loading = MutableLiveData(false)
    private val submitAttempted = MutableLiveData(false)
    /**
     * The PIN of the earlier step; while it is null no PIN matches it, so createPin and resetPin
     * stop with a mismatch error.
     */
    private var firstPin: String? = null

    /**
     * A MediatorLiveData updates only while it has an active observer, so the invalid-PIN error
     * below depends on the screen observing isPinValid.
     */
    private val pinValid = MediatorLiveData<Boolean>().apply {
        val update = {
            val valid = isValid(pin.value)
            value = valid
            if (!valid && submitAttempted.value == true && !pin.value.isNullOrEmpty()) {
                // Raised only after a submit attempt and for non-empty text: with submitAttempted
                // true, "12" posts InvalidInputException(4), "" posts nothing.
                error.value = InvalidInputException(PIN_LENGTH)
            }
        }
        addSource(pin) { update() }
        addSource(submitAttempted) { update() }
    }

    fun mode(): MutableLiveData<PinMode> = mode
    fun pin(): LiveData<String> = pin
    fun error(): LiveData<Exception?> = error
    fun success(): LiveData<Boolean> = success
    fun loading(): MutableLiveData<Boolean> = loading
    fun isPinValid(): LiveData<Boolean> = pinValid

    fun setPin(value: String) {
        // Any typed text clears the last error; setting "" keeps it.
        if (value.isNotEmpty()) error.value = null
        pin.value = value
    }

    fun setSubmitAttempted(attempted: Boolean) {
        submitAttempted.value = attempted
    }

    fun setFirstPin(value: String?) {
        firstPin = value
    }

    fun login(method: Method, credential: String, tempPassword: String?) =
        send(authClient.login(method, credential, pin.value ?: "", tempPassword))

    fun createPin(method: Method, credential: String, tempPassword: String?) {
        // checkConfirmation posts its own error when it fails, so nothing else is needed here.
        if (checkConfirmation(WeakCredentialException.Screen.CREATE)) send(authClient.createPin(method, credential, pin.value ?: "", tempPassword))
    }

    fun resetPin(method: Method, credential: String, tempPassword: String?) {
        if (checkConfirmation(WeakCredentialException.Screen.RESET)) send(authClient.resetPin(method, credential, pin.value ?: "", tempPassword))
    }

    /** The confirmation must repeat the first PIN, and the PIN must not be easy to guess. */
    private fun checkConfirmation(screen: WeakCredentialException.Screen): Boolean {
        val value = pin.value ?: ""
        return when {
            // The mismatch is checked first, so a weak PIN that differs from firstPin reports the
            // mismatch.
            value != firstPin -> { error.value = MismatchedInputException(); false }
            isWeak(value) -> { error.value = WeakCredentialException(screen); false }
            else -> true
        }
    }

    private fun send(call: LiveData<Resource<String>>) {
        // Each call adds an observer that stays registered, reacting to every status the call
        // emits.
        call.observeForever { resource ->
            when (resource.status) {
                Status.LOADING -> loading.value = true
                Status.SUCCESS -> { loading.value = false; success.value = true }
                Status.ERROR -> {
                    loading.value = false
                    // Codes 400 to 404 become WrongCredentialException with the server's message;
                    // other codes, or no error at all (the range check is false on null), become a
                    // plain Exception.
                    error.value = if (resource.error?.code in 400..404) WrongCredentialException(resource.message) else Exception(resource.message)
                }
            }
        }
    }

    private fun isValid(value: String?) = value != null && value.length == PIN_LENGTH && value.all { it.isDigit() }

    /** All one digit (1111), or digits in a row up or down (1234, 4321). */
    private fun isWeak(value: String): Boolean {
        // Differences of neighbouring digits: "1234" gives {1}, "4321" gives {-1}, "1111" gives
        // {0}, all weak; "1235" gives {1, 2} and passes.
        val steps = value.zipWithNext { a, b -> b - a }.toSet()
        return steps == setOf(0) || steps == setOf(1) || steps == setOf(-1)
    }

    companion object {
        /**
         * Both the validity check and InvalidInputException use this length.
         */
        const val PIN_LENGTH = 4
    }
}
