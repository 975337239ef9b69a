package payment

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * A way to pay chosen on the checkout screens: a saved card, a wallet, a new wallet bought with an
 * offer, PayPal or Google Pay. paymentData is what the server is sent for it.
 */
abstract class PaymentItem(val type: PaymentItemType) : Parcelable {

    enum class PaymentItemType { CARD, WALLET, NEW_WALLET, PAYPAL, GOOGLEPAY }

    abstract val paymentData: PaymentMethodData?

    /** The offer a new wallet is bought with; null for the other kinds. */
    open val offerId: Long? = null

    override fun describeContents() = 0

    /** Parcelled as its class and its fields in JSON (screens' arguments hold the selected one). */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(javaClass.name)
        dest.writeString(Gson().toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentItem> {
            override fun createFromParcel(source: Parcel): PaymentItem {
                val type = Class.forName(source.readString()!!)
                return Gson().fromJson(source.readString(), type) as PaymentItem
            }

            override fun newArray(size: Int): Array<PaymentItem?> = arrayOfNulls(size)
        }
    }
}

/** The payment the server is sent: one of a card, a wallet, a PayPal account or a token. */
data class PaymentMethodData(
    val cardId: Long? = null,
    val walletId: Long? = null,
    val paypalId: Long? = null,
    val paymentMethod: String? = null,
    val token: String? = null
)
