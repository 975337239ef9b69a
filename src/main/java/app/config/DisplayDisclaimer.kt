/*
 * Four JSON switches choose where a disclaimer appears, alongside its optional text.
 */
package app.config

import com.google.gson.annotations.SerializedName

/**
 * Each switch defaults to false, so none is on unless the JSON enables it.
 */
data class DisplayDisclaimer(
    @SerializedName("show_on_new_session")
    val showOnNewSession: Boolean = false,

    @SerializedName("show_on_quick_park_here_again")
    val showOnQuickParkHereAgain: Boolean = false,

    @SerializedName("show_on_zone_info_park_here")
    val showOnZoneInfoParkHere: Boolean = false,

    @SerializedName("show_on_continue_in_rate_picker")
    val showOnContinueInRatePicker: Boolean = false,

    @SerializedName("text")
    val text: String? = null
)
