/*
 * Alert data read from JSON, with an optional link, a duration in hours and a type.
 */
package app.config

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "message" fills the messages list, which is empty when the key is absent.
 */
data class Alert(
    @SerializedName("gated_information_link")
    val gatedInformationLink: String? = null,

    @SerializedName("message")
    val messages: List<AlertMessage> = emptyList(),

    @SerializedName("duration_hours")
    val durationHours: Int? = null,

    @SerializedName("type")
    val type: String? = null
)
