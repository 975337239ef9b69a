package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName
import io.parking.core.data.zone.cpolocation.CpoLocation
import io.parking.core.data.zone.cpolocation.EvSes

/**
 * A parking zone as the zones endpoints send it: number and name, where it is, its settings,
 * live occupancy, EV charging zones and the notifications shown before parking there.
 * distance is in metres from the point searched around (0 when the server sent none).
 */
data class Zone(
    val id: Long,
    val uuid: String = "",
    val number: String = "",
    val name: String = "",
    val type: String = "",
    @SerializedName("time_zone")
    val timeZone: String? = null,
    val location: Location = Location(),
    val settings: Settings = Settings(),
    val occupancy: Occupancy? = null,
    @SerializedName("is_open")
    val isOpen: Boolean = false,
    @SerializedName("is_gated")
    val isGated: Boolean = false,
    @SerializedName("charging_zones")
    val chargingZones: List<ChargingZone>? = null,
    @SerializedName("charging_ports")
    val chargingPorts: List<EvSes>? = null,
    val notifications: List<Notification>? = null,
    val info: String? = null,
    val distance: Float = 0f,
    @SerializedName("payment_methods")
    val paymentMethods: List<String> = emptyList(),
    @SerializedName("additional_info_items")
    val additionalInfoItems: ArrayList<AdditionalInfoItem>? = null
) {
    data class Location(
        val lat: Double = 0.0,
        val lng: Double = 0.0,
        val address: String? = null
    )

    data class Settings(
        @SerializedName("parking_enabled")
        val parkingEnabled: Boolean = true,
        @SerializedName("extensions_enabled")
        val extensionsEnabled: Boolean = true,
        @SerializedName("is_commercial")
        val isCommercial: Boolean = false,
        @SerializedName("sms_enabled")
        val smsEnabled: Boolean = false,
        @SerializedName("sms_receipts_enabled_by_default")
        val smsReceiptsEnabledByDefault: Boolean = false,
        @SerializedName("sms_reminders_enabled_by_default")
        val smsRemindersEnabledByDefault: Boolean = false,
        @SerializedName("stop_parking_enabled")
        val stopParkingEnabled: Boolean = false,
        @SerializedName("alpha_numeric_spaces_enabled")
        val alphaNumericSpacesEnabled: Boolean = false
    )

    data class Occupancy(
        val open: Boolean? = null,
        @SerializedName("occupancy_level")
        val occupancyLevel: OccupancyLevel? = null,
        @SerializedName("spaces_total")
        val spacesTotal: Int? = null,
        @SerializedName("spaces_occupied")
        val spacesOccupied: Int? = null
    )

    /** An EV charging zone of the parking zone; type "ocpi_location" has chargers to show. */
    data class ChargingZone(
        val type: String = "",
        @SerializedName("cpo_location")
        val cpoLocation: CpoLocation? = null
    )

    /** A question asked before parking in the zone, with the user's last answer. */
    data class AdditionalInfoItem(
        val id: Long = 0,
        val label: String = "",
        val type: String = "",
        @SerializedName("previous_response")
        val previousResponse: String? = null,
        val required: Boolean = false
    )
}
