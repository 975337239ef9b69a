package payment

import android.content.Context
import android.graphics.drawable.Drawable
import paymentui.PaymentDisplayMode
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

    val isGoogle: Boolean get() = type == PaymentItemType.GOOGLEPAY

    /** A card past its expiry; the other kinds never are. */
    open val isExpired: Boolean get() = false
    /** Whether the item is an open session's own payment, settled at its exit, rather than a way to pay: none of these kinds is. */
    fun isOpenSession(): Boolean = false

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

    /** The way to pay as a payment row writes it in the given mode. */
    open fun displayText(mode: PaymentDisplayMode, context: Context): String = ""

    open fun getIcon(context: Context): Drawable? = null

    /** What is left to pay with, for a wallet; empty for the other kinds. */
    open fun getBalanceText(context: Context): String = ""
}

/** How screen readers hear a way to pay. */
object PaymentItemHelper {
    fun describe(item: PaymentItem, context: Context): String = item.displayText(PaymentDisplayMode.NAME_AND_TAIL, context)
}

/** The payment the server is sent: one of a card, a wallet, a PayPal account or a token. */
data class PaymentMethodData(
    val cardId: Long? = null,
    val walletId: Long? = null,
    val paypalId: Long? = null,
    val paymentMethod: String? = null,
    val token: String? = null
)
