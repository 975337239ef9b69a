package ui.wallet

import androidx.lifecycle.ViewModel
import payment.PaymentItem

/**
 * Shared by the wallet edit screens and the payment methods list they open: the payment picked for
 * the wallet and the one picked for its auto-reload, each with a flag telling the edit screen that
 * a new one was picked.
 */
class SharedEditWalletViewModel : ViewModel() {
    private var editWalletPayment: PaymentItem? = null
    private var autoReloadPayment: PaymentItem? = null
    private var cardEdited = false
    private var autoReload = false
    private var debitStatus: String? = null
    private var updated = false

    /** The payment picked for the wallet. */
    fun getCard(): PaymentItem? = editWalletPayment

    /** The payment picked for the wallet's auto-reload. */
    fun getPaypal(): PaymentItem? = autoReloadPayment

    fun setEditWalletPayment(item: PaymentItem?) {
        editWalletPayment = item
    }

    fun setAutoReloadPayment(item: PaymentItem?) {
        autoReloadPayment = item
    }

    /** A new payment for the wallet was picked; the edit screen shows it. */
    fun isCardEdited(): Boolean = cardEdited

    /** A new payment for the wallet's auto-reload was picked; the edit screen shows it. */
    fun isAutoReload(): Boolean = autoReload

    fun setCardEdited(edited: Boolean) {
        cardEdited = edited
    }

    fun setAutoReload(selected: Boolean) {
        autoReload = selected
    }

    /** How a debit of the wallet went, as a screen that made one reports it; null when none did. */
    fun getDebitStatus(): String? = debitStatus

    /** The wallet changed: the screens that show it load it again. */
    fun setUpdated(value: Boolean) {
        updated = value
    }
}
