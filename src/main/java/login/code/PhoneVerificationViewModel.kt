/*
 * Drives phone or voice code verification. configure must run first, because it sets the method
 * and builds the credential that both requestCode and confirmCredential send through AuthClient.
 * Typed code arrives via onInputChanged. The class validates it locally and publishes the outcome
 * in valid and error. Results of the auth calls are mapped lazily, so the loading flag only
 * changes while the returned LiveData is observed.
 */
package login.code

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException

class PhoneVerificationViewModel(
    private val codeLength: Int,
    private val minLength: Int,
    private val authClient: AuthClient
) : ViewModel() {

    var countryCode: String? = null
        private set
    val loading = MutableLiveData<Boolean>()
    var credential: String = ""
        private set
    var method = AuthService.Method.PHONE
        private set
    val error = MutableLiveData<CredentialException>()
    /**
     * Holds the latest typed code. It is written with setValue, so onInputChanged must be called
     * on the main thread.
     */
    private val input = MutableLiveData<String>()
    val valid = MutableLiveData<Boolean>()

    init {
        loading.postValue(false)
    }

    private fun clearError() {
        setError(null)
    }

    private fun setError(error: CredentialException?) {
        this.error.postValue(error)
    }

    /**
     * A phone credential with a known country code gets a leading plus, so "4912345" becomes
     * "+4912345". Other methods keep the source as given.
     */
    private fun updateCredential(credential: String) {
        this.credential =
            if (method == AuthService.Method.PHONE && countryCode != null) "+$credential" else credential
    }

    /**
     * The expected length depends on what has been typed. With minLength 4 and codeLength 6, an
     * input of 3 characters is checked against 4, and one of 5 against 6. postError decides
     * whether a failure is published to error or only returned.
     */
    private fun validateInput(postError: Boolean): Boolean {
        return try {
            val inputLength = input.value?.length ?: 0
            val expectedInputLength =
                if (inputLength > minLength) codeLength else minLength
            AuthClient.LocalCredentialValidator.validate(
                input.value ?: "",
                length = expectedInputLength
            )
            true
        } catch (e: CredentialException) {
            if (postError) {
                setError(e)
            }
            false
        }
    }

    /**
     * Turns each Resource into its Status. Along the way, loading is true only while the status is
     * LOADING.
     */
    private fun requestCodeStatus(method: AuthService.Method): LiveData<Status> {
        return authClient.requestCode(method, credential).map { resource: Resource<Void?> ->
            when (resource.status) {
                Status.LOADING -> loading.postValue(true)
                else -> loading.postValue(false)
            }
            resource.status
        }
    }

    fun requestVoiceCode(): LiveData<Status> {
        return requestCodeStatus(AuthService.Method.VOICE)
    }

    fun confirmCredential(): LiveData<ConfirmationResult?> {
        if (!validateInput(true)) {
            // An invalid code returns AbsentLiveData.create() without contacting the server.
            return AbsentLiveData.create()
        }
        return authClient.confirm(
            method,
            credential,
            input.value!!
        ).map { response: Resource<AuthService.ConfirmationResponse> ->
            when (response.status) {
                Status.LOADING -> {
                    loading.postValue(true)
                    null
                }
                Status.SUCCESS -> {
                    loading.postValue(false)
                    ConfirmationResult(
                        if (response.data?.userExists != true) ConfirmationResult.ConfirmationType.NEW else ConfirmationResult.ConfirmationType.EXISTING,
                        response.data?.token
                    )
                }
                else -> {
                    loading.postValue(false)
                    // Codes 400 to 404 are reported as a wrong credential. Any other code,
                    // including a missing one, becomes an unknown error.
                    when (response.error?.code) {
                        in 400..404 -> setError(WrongCredentialException(response.message))
                        else -> setError(UnknownErrorException(response.message))
                    }
                    ConfirmationResult(ConfirmationResult.ConfirmationType.ERROR)
                }
            }
        }
    }

    fun requestCode(): LiveData<Status> {
        clearError()
        return requestCodeStatus(method)
    }

    fun configure(authMethod: AuthService.Method, source: String, countryCode: String?) {
        this.method = authMethod
        this.countryCode = countryCode
        updateCredential(source)
    }

    fun onInputChanged(inputValue: String) {
        clearError()
        input.value = inputValue
        // valid is recomputed only when the length equals codeLength exactly. At other lengths it
        // keeps its previous value.
        if (inputValue.length == codeLength) {
            valid.value = validateInput(false)
        }
    }

    data class ConfirmationResult(
        val type: ConfirmationType,
        val token: String? = null
    ) {
        enum class ConfirmationType {
            NEW, EXISTING, ERROR
        }
    }
}
