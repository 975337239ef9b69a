package paymentmethod

import android.content.Context
import android.graphics.drawable.Drawable
import app.payments.view.getBrandIcon
import app.payments.view.getDisplayName
import app.payments.view.getLabel
import app.payments.view.getMaskedTail
import app.format.formatPrice
import io.parking.core.R
import paymentui.PaymentDisplayMode
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import payment.PaymentItem
import payment.PaymentMethodData

/** A saved card. */
class CardMethod(val card: Card) : PaymentItem(PaymentItemType.CARD) {
    override val paymentData = PaymentMethodData(cardId = card.id)

    override val isExpired: Boolean get() = card.isExpired()

    /** The card as a payment row writes it: "Visa - 4242" with its tail, "* 4242" short. */
    override fun displayText(mode: PaymentDisplayMode, context: Context): String = when (mode) {
        PaymentDisplayMode.NAME_AND_TAIL -> getLabel(card, context)
        PaymentDisplayMode.SHORT -> getMaskedTail(card)
        PaymentDisplayMode.NORMAL -> getDisplayName(card)
    }

    /** The card brand's icon. */
    override fun getIcon(context: Context): Drawable? = getBrandIcon(card, context)
}

/** A wallet of the account; token is the Google Pay token that reloads it, when one does. */
class WalletMethod(val wallet: Wallet, val token: String? = null) : PaymentItem(PaymentItemType.WALLET) {
    override val paymentData = PaymentMethodData(walletId = wallet.id, token = token)

    override fun displayText(mode: PaymentDisplayMode, context: Context): String = context.getString(R.string.wallet)

    override fun getBalanceText(context: Context): String = formatPrice(wallet.balance, wallet.currency, context)
}

/** The account's PayPal, by its PayPal id. */
class PayPalMethod(val id: Long) : PaymentItem(PaymentItemType.PAYPAL) {
    override val paymentData = PaymentMethodData(paypalId = id)
}

/** Google Pay, with the payment token it gave (empty before it is asked). */
class GooglePayMethod(val token: String) : PaymentItem(PaymentItemType.GOOGLEPAY) {
    override val paymentData = PaymentMethodData(paymentMethod = "googlepay", token = token)
}

/** A new wallet, bought with [purchaseData]'s card or Google Pay token. */
class NewWalletMethod(val purchaseData: WalletPurchaseData) : PaymentItem(PaymentItemType.NEW_WALLET) {
    override val paymentData = PaymentMethodData(cardId = purchaseData.cardId, token = purchaseData.token)
}
