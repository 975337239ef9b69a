/*
 * Holds the new-session screen's display state as separate LiveData values that its setters write,
 * plus one plain flag for whether a session is active. uiState carries an OpenSessionData that
 * setGatedToken and setSessionState each copy, so each changes only its own fields. Writes go
 * through LiveData value assignment, so callers must be on the main thread.
 */
package activesession

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.format.SingleLiveEvent
import io.parking.core.data.user.GatedToken
import app.marketing.OpenSessionData

class NewSessionSharedViewModel : ViewModel() {
    val items = MutableLiveData<List<ActiveSessionFragment.SessionModel>>()
    val showProgress = MutableLiveData<Boolean>()
    val showEmpty = MutableLiveData<Boolean>()
    /**
     * A plain field, not LiveData, so a change reaches no observer; read it through
     * isSessionActive.
     */
    private var sessionActive = false
    val uiState = MutableLiveData<OpenSessionData>()
    val dismissEvent = SingleLiveEvent<Boolean>()
    val showDetails = MutableLiveData<Boolean>()
    val showLoading = MutableLiveData<Boolean>()
    val showFooter = MutableLiveData<Boolean>()
    val showError = MutableLiveData<Boolean>()
    val showTokenPrompt = MutableLiveData<Boolean>()

    init {
        // The starting value matters: both update methods use a null-safe copy, so without it
        // every later token or session update would leave uiState null.
        uiState.value = OpenSessionData()
    }

    fun isSessionActive(): Boolean = sessionActive

    fun setSessionActive(sessionActive: Boolean) {
        this.sessionActive = sessionActive
    }

    fun setShowLoading(showLoading: Boolean) {
        this.showLoading.value = showLoading
    }

    fun setShowError(showError: Boolean) {
        this.showError.value = showError
    }

    fun setShowFooter(showFooter: Boolean) {
        this.showFooter.value = showFooter
    }

    fun setShowDetails(showDetails: Boolean) {
        this.showDetails.value = showDetails
    }

    fun setDismissEvent(dismissEvent: Boolean) {
        this.dismissEvent.value = dismissEvent
    }

    fun setGatedToken(token: GatedToken?) {
        // Replaces only the token, even with null, and leaves the flags and wallets as they were.
        uiState.value = uiState.value?.copy(
                token = token
        )
    }

    fun setItems(item: List<ActiveSessionFragment.SessionModel>) {
        items.value = item
    }

    fun setShowEmpty(showEmpty: Boolean) {
        this.showEmpty.value = showEmpty
    }

    // The current token is kept; only the other fields are taken from the new state.
    fun setSessionState(item: OpenSessionData) {
        uiState.value = uiState.value?.copy(
                obriNixEnabled = item.obriNixEnabled,
                evChargingEnabled = item.evChargingEnabled,
                hasFunding = item.hasFunding,
                wallets = item.wallets
        )
    }

    fun setShowProgress(showProgress: Boolean) {
        this.showProgress.value = showProgress
    }

    fun setShowTokenPrompt(showTokenPrompt: Boolean) {
        this.showTokenPrompt.value = showTokenPrompt
    }
}
