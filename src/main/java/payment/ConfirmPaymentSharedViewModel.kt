package payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject
import javax.inject.Singleton

/**
 * What the confirm-payment flow shares with the screens behind it: the id of the session a
 * payment has just started, which sends the tabs to the active session.
 */
@Singleton
class ConfirmPaymentSharedViewModel @Inject constructor() : ViewModel() {
    val activeSessionId = MutableLiveData<Long?>()
}
