package io.parking.core.data.wallet

import com.google.gson.annotations.SerializedName

/** A wallet offer: what buying a new wallet costs and what it holds. */
data class Offer(
    val id: Long,
    val name: String = "",
    val amount: Float = 0f,
    val currency: String = "",
    @SerializedName("initial_charge") val initialCharge: InitialCharge? = null,
    @SerializedName("accepted_cards") val acceptedCards: List<String> = emptyList(),
    /** The amounts a wallet of this offer reloads by. */
    @SerializedName("charge_options") val chargeOptions: List<ChargeOptions> = emptyList()
) {
    /** The reload amounts as the amount picker lists them, in the same order as [chargeOptions]. */
    val offerChargeOptions: List<AmountOption>
        get() = chargeOptions.map { AmountOption(it.value, it.fee, currency) }

    data class AmountOption(val amount: Float, val fee: Float, val currency: String)

    /** What the new wallet is first loaded with, and the fee for it. */
    data class InitialCharge(val value: Float = 0f, val fee: Float = 0f)
}
