package purchase

/** A wallet purchase in the making. */
object WalletPurchase {
    /** The charge and fees of the offer chosen for a new wallet. */
    data class PaymentDetails(
        val chargeTime: Long,
        val conversionCode: String,
        val country: String,
        val feeCoupInCents: Float,
        val feeCouponCode: Float,
        val feePercentage: String,
        val parkingMoneyPotId: Long?
    )
}
