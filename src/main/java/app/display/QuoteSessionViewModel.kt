package app.display

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.quote.Quote

class QuoteSessionViewModel : ViewModel() {

    enum class PanelState {
        EXPANDED, COLLAPSED
    }

    enum class Screen {
        ACTIVE_SESSION_SCREEN,
        ADD_TIME_SCREEN,
        CREATE_SESSION_SCREEN,
        ACCOUNT_HISTORY
    }

    enum class ResultStatus {
        SUCCESS,
        SUCCESS_SHOW_APP_REVIEW,
        SUCCESS_SHOW_SMS,
        QUOTE_EXPIRED
    }

    private val status = MutableLiveData<ResultStatus>()
    private val panelState = MutableLiveData<PanelState>()
    private var timeLeft = MutableLiveData<Long?>()

    private var quote : Quote? = null

    private var screen: Screen? = null

    private var startTime : Long? = null
    private var endTime : Long? = null

    /**
     * Plain fields clear at once, but status and panel go through postValue and reach observers
     * later on the main thread; if another status is posted before then, observers see only the
     * newer one.
     */
    fun reset() {
        quote = null
        startTime = null
        endTime = null
        screen = null
        status.postValue(null)
        panelState.postValue(PanelState.COLLAPSED)
    }

    fun getStatus() = status
    fun getQuote() = quote
    fun getScreen() = screen
    fun getStartTime() = startTime
    fun getEndTime() = endTime
    fun getTimeLeft() = timeLeft

    /**
     * App review wins over SMS: with both flags true only SUCCESS_SHOW_APP_REVIEW is posted, so
     * each call emits exactly one status.
     */
    fun showResult(showAppReview: Boolean = false, showSms: Boolean = false) {
        if (showAppReview) {
            postStatus(ResultStatus.SUCCESS_SHOW_APP_REVIEW)
            return
        }
        if (showSms) {
            postStatus(ResultStatus.SUCCESS_SHOW_SMS)
            return
        }
        postStatus(ResultStatus.SUCCESS)
    }

    fun notifyQuoteExpired() {
        postStatus(ResultStatus.QUOTE_EXPIRED)
    }

    fun setQuote(quote: Quote?) {
        this.quote = quote
    }

    fun setStartTime(startTime : Long) {
        this.startTime = startTime
    }

    fun setEndTime(endTime : Long) {
        this.endTime = endTime
    }

    fun setTimeLeft(timeLeft : Long?) {
        this.timeLeft.postValue(timeLeft)
    }

    override fun onCleared() {
        super.onCleared()
        reset()
    }

    fun setScreen(screen: Screen) {
        this.screen = screen
    }

    fun setPanelState(state: PanelState) {
        panelState.postValue(state)
    }

    /** The result, as the screen that opened checkout reads it; clearResult lets it fire once. */
    fun result(): LiveData<ResultStatus> = status

    fun clearResult() {
        status.value = null
    }

    /** The session a payment has just started, which sends the tabs to the active session. */
    val activeSessionId = MutableLiveData<Long?>()

    fun setSessionId(sessionId: Long) {
        activeSessionId.postValue(sessionId)
    }

    fun setNewSessionId(sessionId: Long) = setSessionId(sessionId)

    /** Checkout is over: its result goes to the screen that opened it (the SMS prompt or the app review to follow). */
    fun finishPayment(showSms: Boolean = false, showAppReview: Boolean = false) {
        showResult(showAppReview, showSms)
    }

    private val walletQuoteId = MutableLiveData<Long?>()

    /** The quote just paid from the wallet, whose refund and balance session detail tells once. */
    fun quoteId(): LiveData<Long?> = walletQuoteId

    fun setQuoteId(quoteId: Long?) {
        walletQuoteId.value = quoteId
    }

    /**
     * postValue lets this run from any thread.
     */
    private fun postStatus(resultStatus: ResultStatus) {
        status.postValue(resultStatus)
    }
}
