package io.parking.core.data.session

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * A parking (or charging) session of the signed-in user. endTime is null while an entry/exit
 * session (gated "qrgated", EV "ocpi_ev") is still open; "app" sessions are bought for a time.
 */
data class Session(
    val id: Long,
    val zone: Zone,
    val space: Space? = null,
    val vehicle: Vehicle? = null,
    @SerializedName("start_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val startTime: OffsetDateTime,
    @SerializedName("end_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val endTime: OffsetDateTime? = null,
    @SerializedName("initial_purchased_end_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val initialPurchasedEndTime: OffsetDateTime? = null,
    val total: Float? = null,
    val currency: String = "",
    val entryexittype: String? = null,
    @SerializedName("platform_session_id")
    val platformSessionId: String? = null,
    /** The card an entry/exit (gated or EV) session is charged to. */
    val card: Card? = null,
    /** The session's payments: the purchase, then one a paid extension. */
    val transactions: List<Transaction>? = null,
    /** The wallet the session was paid from, with its balance after the payment. */
    val wallet: Wallet? = null,
    /** The third party (Google Pay) the session was paid through, when it was. */
    @SerializedName("third_party") val thirdParty: String? = null,
    val metadata: Metadata? = null,
    /** What the session cost, line by line (parking fee, convenience fee, tax). */
    val fees: List<LineItem> = emptyList()
) {
    /** What the platform adds to an open (gated or EV) session: the parking zone's number, as zone.id. */
    data class Metadata(val zone: MetadataZone? = null)

    data class MetadataZone(val id: String? = null)
}

/** A payment of a session, of the quote it paid: the purchase, an extension, or a refund for stopping early. */
data class Transaction(
    val id: Long,
    @SerializedName("quote_id") val quoteId: Long? = null,
    val amount: Float? = null,
    val type: TransactionType = TransactionType.INITIAL,
    @SerializedName("start_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val startTime: OffsetDateTime? = null,
    @SerializedName("end_time") @JsonAdapter(OffsetDateTimeAdapter::class)
    val endTime: OffsetDateTime? = null,
    @SerializedName("line_items")
    val lineItems: List<LineItem> = emptyList()
) {
    enum class TransactionType {
        @SerializedName("initial") INITIAL,
        @SerializedName("extension") EXTENSION,
        @SerializedName("early_exit") EARLY_EXIT
    }
}

/** Times travel as ISO-8601 text with their offset, e.g. "2026-12-17T10:30:00Z". */
class OffsetDateTimeAdapter : TypeAdapter<OffsetDateTime>() {
    override fun write(out: JsonWriter, value: OffsetDateTime?) {
        if (value == null) out.nullValue() else out.value(value.toString())
    }

    override fun read(reader: JsonReader): OffsetDateTime? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return OffsetDateTime.parse(reader.nextString())
    }
}
