package io.parking.core.data.payments

import com.google.gson.annotations.SerializedName
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.wallet.Offer

/**
 * One way to pay a quote: its payment methods by lowercased name (the first one names the option:
 * "wallet", "offer", "paypal", "googlepay", or a card brand), the offer it buys for a new wallet,
 * the price adjustments, the total, the fees it is made of ([items]) and, for a wallet offer, its line items.
 */
data class PaymentOption(
    @SerializedName("payment_methods") val paymentMethods: List<String> = emptyList(),
    val offer: Offer? = null,
    val adjustments: Float = 0f,
    val total: Float = 0f,
    @SerializedName("wallet_items") val walletItems: List<LineItem>? = null,
    val items: List<LineItem>? = null
) {
    enum class PaymentOptionKeys { WALLET, OFFER, CHARGE, CHARGE_VALUE, CHARGE_AMOUNT }

    /** The card brands an option can name. */
    enum class PaymentOptionCreditCards { VISA, MASTERCARD, AMEX, DISCOVER }
}
