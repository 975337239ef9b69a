/*
 * Read from JSON: whether a card-save warning is shown, off by default, and its optional text.
 */
package app.config

import com.google.gson.annotations.SerializedName

data class CardSaveWarningFlags(
    @SerializedName("card_save_warning_message_enabled")
    val cardSaveWarningMessageEnabled: Boolean = false,

    @SerializedName("card_save_warning_message")
    val cardSaveWarningMessage: String? = null,
)
