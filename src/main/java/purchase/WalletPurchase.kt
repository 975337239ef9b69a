package purchase

import io.parking.core.data.wallet.Offer
import payment.PaymentItem

/** A wallet purchase in the making. */
object WalletPurchase {
    /**
     * An offer chosen for a new wallet (the purchase screens' pages): what it loads ([price]), what
     * it costs ([amount]), the method that pays, and the charge and fees of the purchase.
     */
    data class PaymentDetails(
        val id: Long = 0,
        val type: String = "",
        val currency: String = "",
        val price: Float? = null,
        val amount: Float = 0f,
        val title: String = "",
        val imageUrl: String? = null,
        val data: Any? = null,
        val initialCharge: Offer.InitialCharge? = null,
        val method: PaymentItem? = null,
        val paymentMethodItem: PaymentItem? = null,
        val digits: String? = null,
        val paymentMethodId: Long? = null,
        val chargeTime: Long = 0,
        val conversionCode: String = "",
        val country: String = "",
        val feeCoupInCents: Float = 0f,
        val feeCouponCode: Float = 0f,
        val feePercentage: String = "",
        val parkingMoneyPotId: Long? = null
    )
}
