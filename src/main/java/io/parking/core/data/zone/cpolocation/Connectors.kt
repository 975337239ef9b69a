package io.parking.core.data.zone.cpolocation

import com.google.gson.annotations.SerializedName

/** A connector of a charger: power type (AC_1_PHASE, AC_2_PHASE, AC_3_PHASE, DC), volts, amps and tariff. */
data class Connectors(
    val id: String = "",
    @SerializedName("power_type")
    val powerType: String? = null,
    val voltage: Int? = null,
    val amperage: Int? = null,
    val tariff: Tariff? = null
) {
    data class Tariff(
        val id: String? = null,
        @SerializedName("tariff_alt_text")
        val tariffAltText: List<TariffAltText>? = null
    )

    /** One language's text of a tariff. */
    data class TariffAltText(
        val language: String = "",
        val text: String = ""
    )
}
