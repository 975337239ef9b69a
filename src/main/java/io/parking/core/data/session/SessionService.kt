package io.parking.core.data.session

import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.opensession.OpenSessionDetails
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's sessions: the user's sessions, one session, stop, receipts, open sessions, and saved quick-park sessions. */
interface SessionService {
    @GET("sessions")
    fun getSessions(): Single<List<Session>>

    @GET("sessions/active")
    fun getActiveSessions(): Single<List<Session>>

    @GET("sessions/{id}")
    fun getSession(@Path("id") id: Long): Single<Session>

    @POST("sessions/{id}/stop")
    fun stopSession(@Path("id") id: Long): Single<StopResponse>

    /** Emails the session's receipt to the account's address. */
    @POST("sessions/{id}/receipt")
    fun emailReceipt(@Path("id") id: Long): Single<Any>

    /** Applies a validation code to a running session. */
    @POST("sessions/{id}/validation")
    fun addValidationCode(@Path("id") id: Long, @Body body: QuoteService.ValidationCodeBody): Single<Session>

    /** An open (gated or EV) session as its platform tells it, by the platform's session id. */
    @GET("sessions/open/{platformSessionId}")
    fun getOpenSession(@Path("platformSessionId") platformSessionId: String): Single<OpenSessionDetails>

    /** Starts the session a quote prices, paid as the body says. */
    @POST("sessions")
    fun startSession(@Body body: StartSessionBody): Single<Session>

    /** Starts charging at a charger (EVSE) of a zone's station: an open EV session, billed from the wallet. */
    @POST("sessions/charging")
    fun startCharging(@Body body: StartChargingBody): Single<Session>

    /** Extends a session by a quote priced for it. */
    @POST("sessions/{id}/extend")
    fun extendSession(@Path("id") id: Long, @Body body: ExtendSessionBody): Single<Session>

    @GET("sessions/quickpark")
    fun getQuickParkSessions(): Single<List<QPSavedSessionResponse>>

    @POST("sessions/quickpark")
    fun saveQuickParkSession(@Body body: QuickParkSessionBody): Single<QPSavedSessionResponse>

    @DELETE("sessions/quickpark/{id}")
    fun deleteQuickParkSession(@Path("id") id: String): Single<QPSavedSessionResponse>

    /** A stop: the session as it ended, or canceled when it ended before it began (nothing is charged). */
    data class StartChargingBody(val zone_uuid: String, val evse_uid: String, val connector_id: String)

    data class StopResponse(val session: Session? = null, val canceled: Boolean? = null)

    /** A session saved to park again: duration in minutes, ids as text. */
    data class QuickParkSessionBody(
        val duration: Long,
        val vehicle: String,
        val space: String,
        val zone: String,
        val sessionId: String
    )

    /** A saved quick-park session; id is null for a suggestion not saved yet. */
    data class QPSavedSessionResponse(
        val coupon_id: String? = null,
        val duration: Long? = null,
        val sessionId: String? = null,
        val space: Space? = null,
        val zone: Zone? = null,
        val vehicle: Vehicle? = null,
        val id: String? = null
    )

    /**
     * A start: the quote, and one of a payment (a card, a wallet, PayPal, a Google Pay token) or a
     * validation code, with where the phone is.
     */
    data class StartSessionBody(
        val quote_id: Long,
        val card_id: Long? = null,
        val wallet_id: Long? = null,
        val paypal_id: Long? = null,
        val payment_method: String? = null,
        val token: String? = null,
        val validation_code: String? = null,
        val lng: Double? = null,
        val lat: Double? = null
    )

    data class ExtendSessionBody(val quote_id: Long, val payment: ExtensionPayment?)

    /** How an extension is paid when not with the session's own payment: a wallet token, or a method and its token. */
    data class ExtensionPayment(
        val third_party_funding_source: ThirdPartyFundingSource? = null,
        val payment_method: String? = null,
        val token: String? = null
    )

    data class ThirdPartyFundingSource(val id: Long?, val token: String?)
}
