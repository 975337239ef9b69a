package app.config

import com.google.gson.annotations.SerializedName

/** The long-session warnings that the payment config sends. */
data class SessionWarningNotifications(
    @SerializedName("alerts")
    val alerts: List<Alert> = emptyList()
)
