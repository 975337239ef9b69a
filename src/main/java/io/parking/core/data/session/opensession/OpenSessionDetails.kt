package io.parking.core.data.session.opensession

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.parking.core.data.session.OffsetDateTimeAdapter
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * An open (entry/exit) session as the platform that runs it tells it: a gated ("qrgated") or EV
 * charging ("ocpi_ev") session, running while endTime is null. Amounts travel as text ("2.50").
 */
data class OpenSessionDetails(
    @SerializedName("entry_exit_type") val entryExitType: String,
    @SerializedName("start_time") @JsonAdapter(OffsetDateTimeAdapter::class) val startTime: OffsetDateTime,
    @SerializedName("end_time") @JsonAdapter(OffsetDateTimeAdapter::class) val endTime: OffsetDateTime? = null,
    @SerializedName("updated_at") @JsonAdapter(OffsetDateTimeAdapter::class) val updatedAt: OffsetDateTime? = null,
    @SerializedName("facilitator_name") val facilitatorName: String = "",
    val zone: Zone,
    @SerializedName("meta_data") val metaData: MetaData? = null,
    val transactions: List<Transaction>? = null,
    @SerializedName("total_fees") val totalFees: TotalFees? = null,
    val payment: Payment = Payment()
) {
    data class MetaData(@SerializedName("charging_details") val chargingDetails: ChargingDetails? = null)

    data class ChargingDetails(
        @SerializedName("kwh_usage") val kwhUsage: String? = null,
        @SerializedName("physical_reference") val physicalReference: String? = null
    )

    /** A charge of the session; the one typed "close" holds its fees. */
    data class Transaction(val type: String = "", val fees: Fees? = null)

    data class Fees(
        @SerializedName("convenience_fee") val convenienceFee: String = "0.00",
        val tax: String = "0.00",
        @SerializedName("parking_fee") val parkingFee: String = "0.00",
        @SerializedName("currency_code") val currencyCode: String = ""
    )

    data class TotalFees(val amount: String? = null, @SerializedName("currency_code") val currencyCode: String = "")

    /** What the session is charged to: the wallet, when it is one. */
    data class Payment(val wallet: Wallet? = null)

    data class Wallet(val id: String? = null)
}
