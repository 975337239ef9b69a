package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.session.opensession.OpenSessionDetails
import io.parking.core.data.zone.Zone
import payment.PaymentMethodData
import io.reactivex.Single
import retrofit2.HttpException
import javax.inject.Inject
import javax.inject.Singleton

/** The signed-in user's sessions and saved quick-park sessions, from the server. */
@Singleton
class SessionRepository @Inject constructor(
    private val sessionService: SessionService,
    private val schedulerPool: SchedulerPool
) {
    /** The user's sessions, active and recent. */
    fun getAll(): LiveData<Resource<List<Session>>> = load(sessionService.getSessions())

    /** The sessions still running; the last list loaded is kept for getSessionExpiringFirst. */
    fun getActiveSessions(): LiveData<Resource<List<Session>>> =
        load(sessionService.getActiveSessions().doOnSuccess { lastActive = it })

    private var lastActive: List<Session>? = null

    fun get(id: Long): LiveData<Resource<Session>> = load(sessionService.getSession(id))

    /** The zones the sessions were in, the latest first, each once (the zone picker's recent zones). */
    fun getRecentZones(sessions: Resource<List<Session>>): LiveData<Resource<List<Zone>>> = MutableLiveData(Resource(
        sessions.status, sessions.data?.sortedByDescending { it.startTime }?.map { it.zone }?.distinctBy { it.id }, sessions.message, sessions.error
    ))

    fun stop(id: Long): LiveData<Resource<SessionService.StopResponse>> = load(sessionService.stopSession(id))

    fun emailReceipt(id: Long): LiveData<Resource<Any>> = load(sessionService.emailReceipt(id))

    fun addValidationCode(id: Long, code: String): LiveData<Resource<Session>> =
        load(sessionService.addValidationCode(id, QuoteService.ValidationCodeBody(code)))

    fun getOpenSession(platformSessionId: String): LiveData<Resource<OpenSessionDetails>> =
        load(sessionService.getOpenSession(platformSessionId))

    /**
     * The active session that ends first and is not a long session pack (one lasting
     * longSessionThreshold minutes or more); null when there is none.
     */
    fun getSessionExpiringFirst(shouldFetch: Boolean, longSessionThreshold: Long = 1440L): LiveData<Session?> {
        // Without a fetch, the sessions loaded last are used.
        val sessions = if (shouldFetch) getActiveSessions() else MutableLiveData(Resource.success(lastActive))
        return sessions.map(SessionExpiringFirstSelector(longSessionThreshold))
    }

    fun getQuickParkSessions(): LiveData<Resource<List<SessionService.QPSavedSessionResponse>>> =
        load(sessionService.getQuickParkSessions())

    fun saveQuickPark(body: SessionService.QuickParkSessionBody): LiveData<Resource<SessionService.QPSavedSessionResponse>> =
        load(sessionService.saveQuickParkSession(body))

    fun deleteQuickPark(id: String): LiveData<Resource<SessionService.QPSavedSessionResponse>> =
        load(sessionService.deleteQuickParkSession(id))

    /** Starts the quote's session with no payment of its own (a fully validated quote). */
    fun startSession(quote: Quote, longitude: Double?, latitude: Double?): LiveData<Resource<Session>> =
        load(sessionService.startSession(SessionService.StartSessionBody(quote.id, lng = longitude, lat = latitude)))

    fun startSession(quote: Quote, payment: PaymentMethodData?, longitude: Double?, latitude: Double?): LiveData<Resource<Session>> =
        load(sessionService.startSession(SessionService.StartSessionBody(quote.id, payment?.cardId, payment?.walletId,
            payment?.paypalId, payment?.paymentMethod, payment?.token, lng = longitude, lat = latitude)))

    fun startSession(quote: Quote, validationCode: String, longitude: Double?, latitude: Double?): LiveData<Resource<Session>> =
        load(sessionService.startSession(SessionService.StartSessionBody(quote.id, validation_code = validationCode,
            lng = longitude, lat = latitude)))

    /** Starts charging at the connector [connectorId] of the charger [evseUid] in the zone [zoneUuid]. */
    fun startCharging(zoneUuid: String, evseUid: String, connectorId: String): LiveData<Resource<Session>> =
        load(sessionService.startCharging(SessionService.StartChargingBody(zoneUuid, evseUid, connectorId)))

    fun extendSession(sessionId: Long, quoteId: Long, payment: SessionService.ExtensionPayment?): LiveData<Resource<Session>> =
        load(sessionService.extendSession(sessionId, SessionService.ExtendSessionBody(quoteId, payment)))

    private fun <T> load(single: Single<T>): LiveData<Resource<T>> {
        val liveData = MutableLiveData<Resource<T>>(Resource.loading(null))
        single.subscribeOn(schedulerPool.io).subscribe(
            { liveData.postValue(Resource.success(it)) },
            {
                val code = (it as? HttpException)?.code() ?: 0
                // The message is the server's answer (its error type), as the other repositories give it.
                val message = (it as? HttpException)?.response()?.errorBody()?.string()?.ifEmpty { null } ?: it.message
                liveData.postValue(Resource.error(message ?: "", null, Resource.Error(code)))
            }
        )
        return liveData
    }
}
