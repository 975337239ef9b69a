package app.config

import com.google.gson.annotations.SerializedName

/**
 *  @property localeIdentifier Language iso code like en-US
 *  @property title The alert message title.
 *  @property message The alert message.
 */
data class LocalizedMessage(
    @SerializedName("localeIdentifier")
    val localeIdentifier: String,
    @SerializedName("localizedTitle")
    val title: String,
    @SerializedName("localizedMessage")
    val message: String
)
