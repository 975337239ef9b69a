/*
 * Turns each incoming action into a new session-detail state without changing the old one. The
 * reduce method matches the action's type, copies the current state with only the fields that
 * action owns changed, and returns it. The action classes in the companion carry request results
 * as Resources, along with error info, app config and quote data, and most stored results are
 * wrapped in Event. For most resource actions a null resource returns the state untouched, while
 * the quote actions set or clear one fixed group of eight quote fields together. The reducer holds
 * no fields, so the caller must pass each result back in as the next state.
 */
package app.sessiondetail

import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.session.opensession.OpenSessionDetails
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService
import io.parking.core.data.wallet.Wallet
import app.sessiondetail.SessionDetailContract.SessionDetailState
import app.settings.SettingsMapper
import ui.base.Action
import app.format.Event

class SessionDetailReducer {

    companion object Actions {
        /**
         * Carried by ActionError; because errorMessage defaults to null, an error sent with only a
         * type also clears any earlier message held in the state.
         */
        data class ErrorInfo(
            val errorType: SessionDetailState.ErrorType,
            val errorMessage: String? = null
        )

        /**
         * ActionQuoteLoaded copies each of these eight fields one-to-one into the state's matching
         * quote fields.
         */
        data class QuoteInfo(
            val quoteId: Long,
            val zoneId: Long,
            val zoneName: String,
            val zoneNumber: String,
            val spaceOrLPN: String,
            val smsEnabled: Boolean,
            val isCommercialZone: Boolean,
            val isWalletOnly: Boolean
        )

        /**
         * This is the only action that feeds isSingleZone, and AppInfo() with no arguments sets it
         * to false.
         */
        data class ActionDefault(val appInfo: AppInfo) : Action<AppInfo>(appInfo)
        data class ActionLoadSession(val resource: Resource<Session>?) : Action<Resource<Session>>(resource)
        data class ActionLoadOpenSession(val resource: Resource<OpenSessionDetails>?) : Action<Resource<OpenSessionDetails>>(resource)
        data class ActionReceiptRequest(val resource: Resource<Any>?) : Action<Resource<Any>>(resource)
        data class ActionSavedQuickParkSessionsRequest(val savedQuickPark: Resource<List<SessionService.QPSavedSessionResponse>>?) : Action<Resource<List<SessionService.QPSavedSessionResponse>>>(savedQuickPark)
        data class ActionStopParkingRequest(val resource: Resource<SessionService.StopResponse>?) : Action<Resource<SessionService.StopResponse>>(resource)

        data class ActionUpdateEmailRequest(val resource: Resource<UserService.UserUpdates>?) : Action<Resource<UserService.UserUpdates>>(resource)
        data class ActionLoadUserRequest(val resource: Resource<User>?) : Action<Resource<User>>(resource)
        data class ActionAddValidationRequest(val resource: Resource<Session>?) : Action<Resource<Session>>(resource)
        data class ActionError(val errorType: ErrorInfo?) : Action<ErrorInfo>(errorType)
        data class ActionAppSettingsLoaded(val appSettings: AppConfig) : Action<AppConfig>(appSettings)
        data class ActionQuoteLoaded(val quoteRequest: QuoteInfo) : Action<QuoteInfo>(quoteRequest)
        // The payload stays empty; data is only kept on the action itself.
        data class ActionRequestQuote(val data: Any? = null) : Action<Any>(null)
        data class ActionCardsRequest(val cards: Resource<List<Card>>?) : Action<Resource<List<Card>>>(cards)
        /**
         * This is handled exactly like ActionRequestQuote: both null out the same eight quote
         * fields.
         */
        data class ActionClearQuote(val data: Any? = null) : Action<Any>(null)
        data class ActionWalletsRequest(val wallets: Resource<List<Wallet>>?) : Action<Resource<List<Wallet>>>(wallets)
    }

    /**
     * The result depends only on its two arguments: a copy of state with the changed fields, or
     * the same state instance when the action carries nothing to store or matches no branch.
     */
    fun reduce(state: SessionDetailState, action: Action<*>): SessionDetailState {
        return when (action) {
            is Actions.ActionDefault -> {
                // A null payload returns the same state instance, so nothing in the state changes.
                action.payload?.let { state.copy(isSingleZone = it.isSingleZone) } ?: state
            }
            is Actions.ActionLoadSession -> {
                action.resource?.let { state.copy(session = Event(it)) } ?: state
            }
            is Actions.ActionLoadOpenSession -> {
                action.resource?.let { state.copy(openSessionDetails = Event(it)) } ?: state
            }
            is Actions.ActionReceiptRequest -> {
                action.resource?.let { state.copy(receiptRequest = Event(it)) } ?: state
            }
            is Actions.ActionSavedQuickParkSessionsRequest -> {
                action.savedQuickPark?.let { state.copy(savedSessions = Event(it)) } ?: state
            }
            is Actions.ActionStopParkingRequest -> {
                // The stopped session from the response replaces the loaded session.
                action.resource?.let { stopResponse ->
                    state.copy(session = stopResponse.data?.let {
                        // When the stop response has no data, the loaded session is kept;
                        // stopResponse always receives the response,
                        // whatever its status.
                        Event(
                            Resource(Status.SUCCESS, it.session)
                        )
                    } ?: state.session, stopResponse = Event(stopResponse))
                } ?: state
            }
            is Actions.ActionUpdateEmailRequest -> {
                action.resource?.let { state.copy(updateEmailRequest = Event(it)) } ?: state
            }
            is Actions.ActionLoadUserRequest -> {
                action.resource?.let { state.copy(user = Event(it)) } ?: state
            }
            is Actions.ActionAddValidationRequest -> {
                action.resource?.let {
                    // Only a successful validation replaces the loaded session; for example, an
                    // ERROR resource sets addValidationEvent alone, and the session already held
                    // stays as it was.
                    if (it.status == Status.SUCCESS) state.copy(session = Event(it), addValidationEvent = Event(it))
                    else state.copy(addValidationEvent = Event(it))
                } ?: state
            }
            is Actions.ActionError -> {
                // Both fields are overwritten together, so a new error type that comes with a null
                // message drops the previous message.
                state.copy(errorType = (action.payload as Actions.ErrorInfo).errorType,
                    errorMessage = (action.payload as Actions.ErrorInfo).errorMessage)
            }
            is Actions.ActionAppSettingsLoaded -> {
                // The support email is taken from the config and passed through SettingsMapper
                // before it is stored, and the locale is read from the same config through the
                // action's payload.
                val encryptedEmail = SettingsMapper.map(action.appSettings.supportEmail)
                state.copy(locale = action.payload?.locale, encryptedSupportEmail = encryptedEmail)
            }
            is Actions.ActionQuoteLoaded -> {
                // All eight quote fields are replaced in one copy, so no value from an earlier
                // quote is left next to the new ones.
                state.copy(quoteId = action.payload?.quoteId,
                    zoneId = action.payload?.zoneId,
                    spaceOrLPN = action.payload?.spaceOrLPN,
                    zoneNumber = action.payload?.zoneNumber,
                    zoneName = action.payload?.zoneName,
                    smsEnabled = action.payload?.smsEnabled,
                    isCommercialZone = action.payload?.isCommercialZone,
                    isWalletOnly = action.payload?.isWalletOnly
                )
            }
            is Actions.ActionRequestQuote, is Actions.ActionClearQuote -> {
                // Both actions reset the same eight fields that ActionQuoteLoaded sets, so
                // requesting or clearing a quote leaves no partial quote behind.
                state.copy(quoteId = null,
                    zoneId = null,
                    spaceOrLPN = null,
                    zoneNumber = null,
                    zoneName = null,
                    smsEnabled = null,
                    isCommercialZone = null,
                    isWalletOnly = null)
            }
            is Actions.ActionCardsRequest -> {
                // Unlike the other resource actions, a null cards resource is still wrapped and
                // stored, replacing whatever cards the state held.
                state.copy(cards = Event(action.cards))
            }
            is Actions.ActionWalletsRequest -> {
                // As with cards, a null wallets resource is wrapped and overwrites the stored
                // wallets instead of keeping them.
                state.copy(wallets = Event(action.wallets))
            }
            else -> state
        }
    }

    data class AppInfo(val isSingleZone: Boolean = false)
}
