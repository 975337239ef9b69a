/*
 * Merges SMS routing events, the app review state, the session id and the SMS flag into one
 * DisplayState. Any change to any of these re-runs a single recompute. That recompute waits until
 * the session, SMS and review values all exist, then puts SMS preferences ahead of the review
 * prompt.
 */
package app.display

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import review.AppReviewPending
import review.AppReviewRules
import account.sms.SmsRoutingViewModel
import account.sms.YesDisplaySms

/**
 * Combines the SMS display rules, the app review rules and the session id into one display state.
 */
class DisplayRulesViewModel(
    private val smsDisplayRules: SmsRoutingViewModel,
    private val appReviewRules: AppReviewRules
) {

    private val sessionId = MutableLiveData<Long>()
    private val smsEnabled = MutableLiveData<Boolean>()

    private val _displayState = MediatorLiveData<DisplayState>()
    val displayState: LiveData<DisplayState>
        get() = _displayState

    init {
        observeSources()
    }

    private fun observeSources() {
        // As with any MediatorLiveData, these sources are only listened to while displayState has
        // an active observer.
        _displayState.addSource(smsDisplayRules.navigationEvents) { recomputeDisplayState() }
        _displayState.addSource(appReviewRules.reviewState) { recomputeDisplayState() }
        _displayState.addSource(sessionId) { recomputeDisplayState() }
        _displayState.addSource(smsEnabled) { recomputeDisplayState() }
    }

    private fun recomputeDisplayState() {
        val sessionId = sessionId.value
        val smsDisplayState = smsDisplayRules.navigationEvents.value
        val appReviewState = appReviewRules.reviewState.value

        // Until all three values are non-null, nothing is emitted, so observers get no state at
        // all rather than DisplayNothing.
        if (sessionId == null) return
        if (smsDisplayState == null) return
        if (appReviewState == null) return

        // For example, session 42 with YesDisplaySms yields DisplaySmsPreferences(42), even when a
        // review is pending.
        _displayState.value = when {
            smsDisplayState is YesDisplaySms -> DisplaySmsPreferences(sessionId)
            appReviewState is AppReviewPending -> DisplayAppReview(appReviewState.request)
            else -> DisplayNothing()
        }
    }

    fun setSessionId(sessionId: Long) {
        // The id is stored before onSessionSet runs, so any recompute that call triggers already
        // finds it.
        this.sessionId.value = sessionId
        appReviewRules.onSessionSet()
    }

    fun setSmsEnabled(smsEnabled: Boolean) {
        this.smsEnabled.value = smsEnabled
        smsDisplayRules.setPrefsChecked(smsEnabled)
    }
}
