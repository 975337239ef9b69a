package io.parking.core.data.quote

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.session.OffsetDateTimeAdapter
import org.threeten.bp.OffsetDateTime

/**
 * The price of parking in a zone from startTime to endTime, for a new session or, with sessionId,
 * for an extension. It is paid by one of its payment options; a validation code can lower it.
 */
data class Quote(
    val id: Long,
    @SerializedName("zone_id") val zoneId: Long,
    @SerializedName("vehicle_id") val vehicleId: Long? = null,
    @SerializedName("space_id") val spaceId: Long? = null,
    @SerializedName("session_id") val sessionId: Long? = null,
    @SerializedName("start_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val startTime: OffsetDateTime,
    @SerializedName("end_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val endTime: OffsetDateTime,
    val total: Float = 0f,
    val currency: String = "",
    @SerializedName("payment_options") val paymentOptions: List<PaymentOption>? = null,
    @SerializedName("validation_code") val validationCode: String? = null,
    @SerializedName("valid_wallets") val walletIds: List<Long>? = null,
    @SerializedName("wallet_flags") val walletConditions: List<Boolean>? = null
)

private val walletKey = PaymentOption.PaymentOptionKeys.WALLET.name.lowercase()

/** True when every payment option of the quote is a wallet, but the options that buy a wallet offer. */
fun Quote.isWalletOnly(): Boolean {
    val options = paymentOptions?.filter { it.offer == null } ?: return false
    return options.isNotEmpty() && options.all { it.paymentMethods.firstOrNull() == walletKey }
}

/** A validation code has made the quote free. */
fun Quote.isFullyValidated(): Boolean = validationCode != null && (paymentOptions?.firstOrNull()?.total ?: total) == 0f

/** The quote's wallet options, null when it has none. */
fun Quote.getWalletOption(): List<PaymentOption>? =
    paymentOptions?.filter { it.paymentMethods.firstOrNull() == walletKey }?.ifEmpty { null }

/** The payment methods the quote can be paid with (lowercased names), those its options name. */
val Quote.acceptedPaymentMethods: List<String>?
    get() = paymentOptions?.flatMap { it.paymentMethods }?.distinct()

/** The card brands among the quote's payment methods. */
val Quote.acceptedCards: List<String>
    get() = acceptedPaymentMethods.orEmpty().filter { m -> PaymentOption.PaymentOptionCreditCards.entries.any { it.name.lowercase() == m } }

/** The quote's options that buy a wallet offer. */
val Quote.offerOptions: List<PaymentOption>
    get() = paymentOptions.orEmpty().filter { it.offer != null }

/** The cards that can buy the quote's wallet offers. */
val Quote.offerAcceptedCards: List<String>
    get() = offerOptions.flatMap { it.offer?.acceptedCards.orEmpty() }.distinct()

/** The payment methods that can buy the quote's wallet offers. */
val Quote.allAcceptedOfferPaymentTypes: List<String>
    get() = offerOptions.flatMap { it.paymentMethods }.distinct()
