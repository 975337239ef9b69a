package payment

/**
 * A way to pay chosen on the checkout screens: a saved card, a wallet, a new wallet bought with an
 * offer, PayPal or Google Pay. paymentData is what the server is sent for it.
 */
abstract class PaymentItem(val type: PaymentItemType) {

    enum class PaymentItemType { CARD, WALLET, NEW_WALLET, PAYPAL, GOOGLEPAY }

    abstract val paymentData: PaymentMethodData?

    /** The offer a new wallet is bought with; null for the other kinds. */
    open val offerId: Long? = null
}

/** The payment the server is sent: one of a card, a wallet, a PayPal account or a token. */
data class PaymentMethodData(
    val cardId: Long? = null,
    val walletId: Long? = null,
    val paypalId: Long? = null,
    val paymentMethod: String? = null,
    val token: String? = null
)
