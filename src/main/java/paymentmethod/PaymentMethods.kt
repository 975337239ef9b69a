package paymentmethod

import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import payment.PaymentItem
import payment.PaymentMethodData

/** A saved card. */
class CardMethod(val card: Card) : PaymentItem(PaymentItemType.CARD) {
    override val paymentData = PaymentMethodData(cardId = card.id)
}

/** A wallet of the account; token is the Google Pay token that reloads it, when one does. */
class WalletMethod(val wallet: Wallet, val token: String? = null) : PaymentItem(PaymentItemType.WALLET) {
    override val paymentData = PaymentMethodData(walletId = wallet.id, token = token)
}

/** The account's PayPal, by its PayPal id. */
class PayPalMethod(val id: Long) : PaymentItem(PaymentItemType.PAYPAL) {
    override val paymentData = PaymentMethodData(paypalId = id)
}

/** Google Pay, with the payment token it gave (empty before it is asked). */
class GooglePayMethod(val token: String) : PaymentItem(PaymentItemType.GOOGLEPAY) {
    override val paymentData = PaymentMethodData(paymentMethod = "googlepay", token = token)
}
