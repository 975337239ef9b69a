/*
 * Pairs a session length (key "session") with a notification offset (key "notification").
 */
package app.config

import com.google.gson.annotations.SerializedName

data class SessionNotificationThreshold(
    @SerializedName("session")
    val sessionLength: Long,

    @SerializedName("notification")
    val notificationOffset: Long,
)
