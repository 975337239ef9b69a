package io.parking.core.data.auth

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/** Sign-in: one-time codes by SMS, call or email, and the account PIN. */
interface AuthService {

    /** How the one-time code reaches the user; the credential is a phone number or an email. */
    enum class Method { PHONE, EMAIL, VOICE }

    data class CodeRequest(val method: Method, val value: String)

    data class ConfirmRequest(val method: Method, val value: String, val code: String)

    /** userExists: the account had a PIN already; token: the account's session token. */
    data class ConfirmationResponse(val userExists: Boolean, val token: String?)

    data class PinRequest(val method: Method, val value: String, val pin: String, val token: String?)

    data class PinResponse(val token: String)

    @POST("auth/code")
    fun requestCode(@Body request: CodeRequest): Single<retrofit2.Response<Void>>

    @POST("auth/confirm")
    fun confirm(@Body request: ConfirmRequest): Single<retrofit2.Response<ConfirmationResponse>>

    @POST("auth/pin")
    fun createPin(@Body request: PinRequest): Single<retrofit2.Response<PinResponse>>

    @POST("auth/pin/login")
    fun login(@Body request: PinRequest): Single<retrofit2.Response<PinResponse>>

    @POST("auth/pin/reset")
    fun resetPin(@Body request: PinRequest): Single<retrofit2.Response<PinResponse>>
}
