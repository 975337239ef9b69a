package app.sessiondetail

import android.content.Context
import androidx.lifecycle.LiveData
import app.format.Event
import app.settings.SettingsMapper
import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.session.opensession.OpenSessionDetails
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.Wallet

/** What the session detail screen asks of its view model, and the one state it shows (SessionDetailReducer's). */
interface SessionDetailContract {

    /**
     * Each server answer is an Event, so the screen acts on it once; the quote fields describe the
     * quote that park-again got, and are all set or all null together.
     */
    data class SessionDetailState(
        val isSingleZone: Boolean = false,
        val isOpenSession: Boolean = false,
        val session: Event<Resource<Session>>? = null,
        val openSessionDetails: Event<Resource<OpenSessionDetails>>? = null,
        val user: Event<Resource<User>>? = null,
        val cards: Event<Resource<List<Card>>?>? = null,
        val wallets: Event<Resource<List<Wallet>>?>? = null,
        val savedSessions: Event<Resource<List<SessionService.QPSavedSessionResponse>>>? = null,
        val stopResponse: Event<Resource<SessionService.StopResponse>>? = null,
        val receiptRequest: Event<Resource<Any>>? = null,
        val updateEmailRequest: Event<Resource<UserService.UserUpdates>>? = null,
        val addValidationEvent: Event<Resource<Session>>? = null,
        val smsRegistration: Event<Resource<Any>>? = null,
        val walletUpdate: Event<Resource<Wallet>>? = null,
        /** How open sessions are paid: by card or from the wallet. */
        val paymentType: SettingsMapper? = null,
        val errorType: ErrorType? = null,
        val errorMessage: String? = null,
        /** What the operator calls a parking location. */
        val locale: String? = null,
        val encryptedSupportEmail: String? = null,
        val quoteId: Long? = null,
        val zoneId: Long? = null,
        val zoneNumber: String? = null,
        val zoneName: String? = null,
        val spaceOrLPN: String? = null,
        val smsEnabled: Boolean? = null,
        val isCommercialZone: Boolean? = null,
        val isWalletOnly: Boolean? = null
    ) {
        enum class ErrorType { QUOTE_REQUEST, QUICK_PARK_UNAVAILABLE }
    }

    fun getSessionStateObservable(): LiveData<SessionDetailState>

    /** The app's settings in force (their feature flags decide the tiles). */
    fun getAppState(): AppConfig

    fun getLocationType(context: Context): String

    fun setup(context: Context)

    fun loadSession(sessionId: Long)

    fun loadOpenSession(sessionId: Long, platformSessionId: String)

    /** The user, their cards, wallets and saved quick-park sessions. */
    fun loadAccountData()

    fun stopParking()

    fun exportReceipt(sessionId: Long)

    /** Saves the address receipts go to. */
    fun updateEmail(email: String)

    fun applyValidationCode(code: String)

    /** Asks for a quote to park again as the session did. */
    fun parkAgain(session: Session)

    fun getParkAgainLoading(): LiveData<Boolean>

    fun saveQuickParkSession(body: SessionService.QuickParkSessionBody): LiveData<Resource<SessionService.QPSavedSessionResponse>>

    fun deleteSavedSession(id: String): LiveData<Resource<SessionService.QPSavedSessionResponse>>

    fun clearError()

    fun clearQuoteId()
}
