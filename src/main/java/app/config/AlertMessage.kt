package app.config

import com.google.gson.annotations.SerializedName

/** One language's text of an [Alert]. */
data class AlertMessage(
    @SerializedName("language")
    val language: String? = null,

    @SerializedName("text")
    val text: String? = null
)
