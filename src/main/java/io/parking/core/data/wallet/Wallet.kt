package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import payment.PaymentItem
import paymentmethod.CardMethod
import paymentmethod.PayPalMethod

/**
 * A prepaid wallet of the account, with what reloads it: a card ([reload]) or a PayPal account
 * ([reload_paypal_id]), as the server names them.
 */
data class Wallet(
    val id: Long,
    val balance: Float = 0f,
    val currency: String = "",
    val reload: Card? = null,
    val reload_paypal_id: Long? = null,
    val card: Card? = null,
    @SerializedName("recharge_amount") val rechargeAmount: Float = 0f,
    @SerializedName("auto_recharge") val autoRecharge: Boolean = false,
    /** The offer the wallet was bought with (its name and currency). */
    val offer: Offer = Offer(0),
    /** The PayPal account that pays into the wallet, and the third party (Google Pay) that does. */
    val paypal_id: Long? = null,
    val thirdParty: String? = null
) {
    /** A move of the wallet's balance: a purchase or reload (credit), a parking paid from it (debit). */
    data class Transaction(
        val type: Type,
        val amount: Float,
        /** When, as an ISO date-time with its zone. */
        val date: String,
        @SerializedName("new_balance") val newBalance: Float
    ) {
        enum class Type { DEBIT, CREDIT, ADJUSTMENT, REFUND }
    }
}

/** Auto reload works only when the wallet has a card or a PayPal account to reload from. */
fun Wallet.isAutoReloadValid(): Boolean = reload != null || reload_paypal_id != null

/** What reloads the wallet, as a payment selector shows it: its card or its PayPal; null when nothing does. */
fun Wallet.getAutoReloadPaymentSelectorItem(): PaymentItem? =
    reload?.let { CardMethod(it) } ?: reload_paypal_id?.let { PayPalMethod(it) }

/** The wallet can't be reloaded: the card that reloads it has expired. */
fun Wallet.hasErrors(): Boolean = reload?.isExpired() == true

/** What paid for the wallet, as a payment selector shows it: its card or its PayPal; null when neither. */
fun getPaymentSelectorItem(wallet: Wallet): PaymentItem? =
    wallet.card?.let { CardMethod(it) } ?: wallet.paypal_id?.let { PayPalMethod(it) }

/** The card types the wallet's offer takes. */
fun getAllAcceptedOfferPaymentTypes(wallet: Wallet): List<String> = wallet.offer.acceptedCards
