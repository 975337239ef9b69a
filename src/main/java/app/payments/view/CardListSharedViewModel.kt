package app.payments.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the activity's screens: a screen that changed a payment method (card, PayPal) sets
 * [flag] so the payment methods list reloads; the list resets it.
 */
class CardListSharedViewModel : ViewModel() {
    val flag = MutableLiveData(false)
}
