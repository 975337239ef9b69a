package io.parking.core.data.wallet

/**
 * How a new wallet is bought: the card (or the Google Pay [token]) that pays, and the offer's
 * charge and fees as the purchase screen chose them.
 */
data class WalletPurchaseData(
    val cardId: Long?,
    val cardType: String,
    val chargeTime: Long,
    val conversionCode: String,
    val country: String,
    val feeCoupInCents: Float,
    val feeCouponCode: Float,
    val feePercentage: String,
    val parkingMoneyPotId: Long?,
    val token: String?
) {
    /** What the purchase loads or reloads, in [currency]: the fields the wallet checkout fills them in. */
    val balance: Float get() = feeCoupInCents
    val currency: String get() = country
}

/** An amount a wallet can be reloaded by (value), and what the reload costs (fee). */
data class ChargeOptions(val value: Float, val fee: Float = 0f)
