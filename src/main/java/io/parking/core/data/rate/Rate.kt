package io.parking.core.data.rate

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import io.parking.core.data.session.OffsetDateTimeAdapter
import org.threeten.bp.OffsetDateTime

/**
 * What parking in a zone costs from createdAt on: the durations that can be bought (increments,
 * in minutes, each with its fee) up to maxDuration, and the shortcuts offered for them. A rate
 * with neither is a zone closed to parking: closedReasonCode and lockouts say why.
 */
data class Rate(
    @SerializedName("created_at") @JsonAdapter(OffsetDateTimeAdapter::class)
    val createdAt: OffsetDateTime,
    val timezone: String? = null,
    val currency: String = "",
    @SerializedName("max_duration") val maxDuration: Long = 0,
    val increments: Increments? = null,
    @SerializedName("fee_increments") val feeIncrements: List<Increments.Rate>? = null,
    val shortcuts: List<Shortcut>? = null,
    @SerializedName("shortcuts_only") val isShortcutsOnly: Boolean = false,
    val lockouts: List<Lockout>? = null,
    @SerializedName("closed_reason") val closedReasonCode: ClosedReason? = null
) {
    /** Whether anything can be bought: an increment, or a shortcut on a shortcuts-only rate. */
    val hasValidRates: Boolean
        get() = !increments?.rates.isNullOrEmpty() || (isShortcutsOnly && hasShortcuts)

    val hasShortcuts: Boolean
        get() = !shortcuts.isNullOrEmpty()

    /** What a legacy rate is priced by: the space parked in or the vehicle (zones of type "lpn"). */
    enum class Type { SPACE, VEHICLE }

    data class Increments(val rates: List<Rate>) {
        /** increment minutes for fee. */
        data class Rate(val increment: Long, val fee: Float)
    }

    /** A duration offered as one tap: its minutes, the label shown and where it comes from. */
    data class Shortcut(val duration: Long, val label: String?, val source: String?) : Parcelable {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(duration)
            dest.writeString(label)
            dest.writeString(source)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Shortcut> {
                override fun createFromParcel(source: Parcel) = Shortcut(source.readLong(), source.readString(), source.readString())
                override fun newArray(size: Int) = arrayOfNulls<Shortcut>(size)
            }
        }
    }

    /** A time the zone can't be parked in, with the message that says so. */
    data class Lockout(val message: String?)

    /** Why the zone is closed: a QuoteService.QuoteErrorType key. */
    data class ClosedReason(@SerializedName("error_type") val errorType: String?)
}
