/*
 * Runs the sign-in steps against AuthService: request a one-time code, confirm it, then create a
 * PIN, log in with it or reset it. Each call is subscribed on the io scheduler and reported
 * through a LiveData that starts as LOADING and then gets one SUCCESS or ERROR. The three PIN
 * calls go through signIn, which stores the returned session token in TokenRepository, where
 * AddAuthorizationHeaderInterceptor reads it.
 */
package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.reactivex.Single
import javax.inject.Inject

/** Sign-in calls to the server, each as a LiveData that goes from loading to success or error. */
class AuthClient @Inject constructor(
    private val authService: AuthService,
    private val tokenRepository: TokenRepository,
    private val schedulerPool: SchedulerPool
) {

    /** Checks input before it is sent: only digits, and exactly [length] of them. */
    object LocalCredentialValidator {
        fun validate(input: String, length: Int) {
            // Throws rather than returning a flag. With length 4, "12a4" fails the digit check and
            // "123" fails the length check.
            if (input.length != length || !input.all { it.isDigit() }) throw InvalidInputException(length)
        }
    }

    /**
     * A Void response has no body, so success carries null.
     */
    fun requestCode(method: AuthService.Method, credential: String): LiveData<Resource<Void?>> =
        load(authService.requestCode(AuthService.CodeRequest(method, credential))) { null }

    fun confirm(method: AuthService.Method, credential: String, code: String): LiveData<Resource<AuthService.ConfirmationResponse>> =
        load(authService.confirm(AuthService.ConfirmRequest(method, credential, code))) { it }

    fun createPin(method: AuthService.Method, credential: String, pin: String, token: String?): LiveData<Resource<String>> =
        signIn(authService.createPin(AuthService.PinRequest(method, credential, pin, token)))

    fun login(method: AuthService.Method, credential: String, pin: String, token: String?): LiveData<Resource<String>> =
        signIn(authService.login(AuthService.PinRequest(method, credential, pin, token)))

    fun resetPin(method: AuthService.Method, credential: String, pin: String, token: String?): LiveData<Resource<String>> =
        signIn(authService.resetPin(AuthService.PinRequest(method, credential, pin, token)))

    /** A PIN accepted by the server signs the user in: its session token is kept. */
    private fun signIn(call: Single<retrofit2.Response<AuthService.PinResponse>>): LiveData<Resource<String>> =
        load(call) { response -> response?.token?.also { tokenRepository.setToken(it) } }

    private fun <T, R> load(call: Single<retrofit2.Response<T>>, onSuccess: (T?) -> R?): LiveData<Resource<R>> {
        val liveData = MutableLiveData<Resource<R>>(Resource.loading(null))
        // Only subscribeOn is set, so both callbacks run on an io thread, and that is why
        // postValue is used rather than setValue.
        call.subscribeOn(schedulerPool.io).subscribe({ response ->
            if (response.isSuccessful) {
                liveData.postValue(Resource.success(onSuccess(response.body())))
            } else {
                val message = response.errorBody()?.string()?.ifEmpty { null } ?: response.message()
                liveData.postValue(Resource.error(message, null, Resource.Error(response.code())))
            }
        }, { liveData.postValue(Resource.error(it.message ?: "", null)) })
        return liveData
    }
}
