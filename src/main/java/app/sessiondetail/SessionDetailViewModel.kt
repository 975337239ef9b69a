/*
 * Implements the session detail contract by feeding repository answers into a single
 * MediatorLiveData state. load() attaches a source, turns each answer into a reducer action and
 * detaches the source once an answer is no longer loading. The reducer builds each new state from
 * the current one, while setup, loadOpenSession and clearError copy fields straight into the
 * state. Some load callbacks dispatch extra actions or start further loads, as updateEmail,
 * applyValidationCode and parkAgain do. The state is set directly, so calls belong on the main
 * thread.
 */
package app.sessiondetail

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.sessiondetail.SessionDetailContract.SessionDetailState
import app.sessiondetail.SessionDetailReducer.Actions
import app.settings.SettingsMapper
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.utils.TimeProvider
import javax.inject.Inject
import org.threeten.bp.Duration
import ui.base.Action

/** Session detail's data: each server answer goes through SessionDetailReducer into the one state. */
class SessionDetailViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository,
    private val quoteRepository: QuoteRepository,
    private val configRepository: ConfigRepository
) : ViewModel(), SessionDetailContract {

    private val reducer = SessionDetailReducer()
    private val state = MediatorLiveData(SessionDetailState())
    private val parkAgainLoading = MutableLiveData(false)

    private fun dispatch(action: Action<*>) {
        // The !! holds because the state is created with a default value and every write puts back
        // a non-null state.
        state.value = reducer.reduce(state.value!!, action)
    }

    /** Hands each answer of [source] to the reducer, as the action [toAction] makes of it, until the answer is in. */
    private fun <T> load(source: LiveData<Resource<T>>, toAction: (Resource<T>) -> Action<*>?) {
        // Removing the source on its first non-loading answer means later emissions of that
        // LiveData no longer reach the state; a source that only ever emits LOADING stays
        // attached.
        state.addSource(source) { resource ->
            if (resource.status != Status.LOADING) state.removeSource(source)
            // A null action means the answer changes nothing, as in parkAgain for a success that
            // carries no quote.
            toAction(resource)?.let(::dispatch)
        }
    }

    /**
     * Null until a session answer with data has arrived, so stopParking and applyValidationCode do
     * nothing before then.
     */
    private fun currentSession(): Session? = state.value?.session?.peekContent()?.data

    override fun getSessionStateObservable(): LiveData<SessionDetailState> = state

    override fun getAppState(): AppConfig = configRepository.getCurrentConfig()

    /**
     * An empty locale counts as missing, so "" falls back to the location_type string resource.
     */
    override fun getLocationType(context: Context): String =
        state.value?.locale?.ifEmpty { null } ?: context.getString(R.string.location_type)

    override fun setup(context: Context) {
        val config = configRepository.getCurrentConfig()
        dispatch(Actions.ActionAppSettingsLoaded(config))
        // paymentType is set here, outside the reducer, from the feature flags'
        // gatedFundingOptionType; it stays null until setup is called.
        state.value = state.value!!.copy(paymentType = SettingsMapper.fromValue(config.featureFlags.gatedFundingOptionType))
    }

    override fun loadSession(sessionId: Long) = load(sessionRepository.get(sessionId)) { Actions.ActionLoadSession(it) }

    override fun loadOpenSession(sessionId: Long, platformSessionId: String) {
        // The open-session flag is set before both loads start, so every action they dispatch is
        // reduced onto a state already marked open.
        state.value = state.value!!.copy(isOpenSession = true)
        loadSession(sessionId)
        load(sessionRepository.getOpenSession(platformSessionId)) { Actions.ActionLoadOpenSession(it) }
    }

    override fun loadAccountData() {
        load(userRepository.load()) { Actions.ActionLoadUserRequest(it) }
        load(cardRepository.getAll()) { Actions.ActionCardsRequest(it) }
        load(walletRepository.getWallets(true)) { Actions.ActionWalletsRequest(it) }
        // These four loads run side by side and may finish in any order, each dispatching its own
        // action.
        load(sessionRepository.getQuickParkSessions()) { Actions.ActionSavedQuickParkSessionsRequest(it) }
    }

    override fun stopParking() {
        // Without a loaded session, no stop request is sent.
        val session = currentSession() ?: return
        load(sessionRepository.stop(session.id)) { Actions.ActionStopParkingRequest(it) }
    }

    override fun exportReceipt(sessionId: Long) = load(sessionRepository.emailReceipt(sessionId)) { Actions.ActionReceiptRequest(it) }

    /** Once the address is saved the user is loaded again, so the receipt tile offers to send one. */
    override fun updateEmail(email: String) = load(userRepository.update(UserService.UserUpdates(email = email))) {
        // The user is reloaded only after a successful update, and that reload reaches the state
        // as its own user action.
        if (it.status == Status.SUCCESS) load(userRepository.load()) { user -> Actions.ActionLoadUserRequest(user) }
        Actions.ActionUpdateEmailRequest(it)
    }

    override fun applyValidationCode(code: String) {
        val session = currentSession() ?: return
        load(sessionRepository.addValidationCode(session.id, code)) {
            if (it.status == Status.ERROR) {
                // On error, two actions go out: this error, then the validation request action
                // returned below.
                dispatch(Actions.ActionError(Actions.ErrorInfo(SessionDetailState.ErrorType.QUOTE_REQUEST, it.message)))
            }
            Actions.ActionAddValidationRequest(it)
        }
    }

    /** A quote from now for as long as the session lasted, in its zone, for its vehicle or space. */
    override fun parkAgain(session: Session) {
        parkAgainLoading.value = true
        // The duration is the past session's length in whole minutes; a session from 10:00 to
        // 11:30 gives 90, and one with no end time gives 0.
        val minutes = session.endTime?.let { Duration.between(session.startTime, it).toMinutes() } ?: 0L
        dispatch(Actions.ActionRequestQuote())
        load(quoteRepository.requestQuote(TimeProvider.now(), minutes, session.zone.id, session.vehicle?.id, session.space?.id)) {
            // The loading flag drops on any finished answer, success or error, before the action
            // is chosen.
            if (it.status != Status.LOADING) parkAgainLoading.value = false
            val quote = it.data
            when {
                // The space number is preferred over the plate: space "12" with plate "ABC1" sends
                // "12", and with neither it sends an empty string.
                it.status == Status.SUCCESS && quote != null -> Actions.ActionQuoteLoaded(
                    Actions.QuoteInfo(
                        quote.id, session.zone.id, session.zone.name, session.zone.number,
                        session.space?.number ?: session.vehicle?.licensePlateNumber ?: "",
                        session.zone.settings.smsEnabled, session.zone.settings.isCommercial, quote.isWalletOnly()
                    )
                )
                it.status == Status.ERROR -> Actions.ActionError(Actions.ErrorInfo(SessionDetailState.ErrorType.QUOTE_REQUEST, it.message))
                else -> null
            }
        }
    }

    override fun getParkAgainLoading(): LiveData<Boolean> = parkAgainLoading

    override fun saveQuickParkSession(body: SessionService.QuickParkSessionBody) = sessionRepository.saveQuickPark(body)

    override fun deleteSavedSession(id: String) = sessionRepository.deleteQuickPark(id)

    override fun clearError() {
        // Clears both error fields together, bypassing the reducer.
        state.value = state.value!!.copy(errorType = null, errorMessage = null)
    }

    override fun clearQuoteId() = dispatch(Actions.ActionClearQuote())
}
