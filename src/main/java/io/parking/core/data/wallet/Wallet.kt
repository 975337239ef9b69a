package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName
import io.parking.core.data.payments.cards.Card

/** A prepaid wallet and how it reloads: from a card or a PayPal account. */
data class Wallet(
    val id: Long,
    val balance: Float = 0f,
    val currency: String = "",
    val reload: Card? = null,
    @SerializedName("reload_paypal_id")
    val reloadPaypalId: String? = null,
    val card: Card? = null
)

/** Auto reload works only when the wallet has a card or a PayPal account to reload from. */
fun Wallet.isAutoReloadValid(): Boolean = reload != null || reloadPaypalId != null
