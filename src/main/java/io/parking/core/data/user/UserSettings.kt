package io.parking.core.data.user

import com.google.gson.annotations.SerializedName

/** The user's SMS choices: receipts and expiry reminders. */
data class UserSettings(
    @SerializedName("sms_receipts")
    val smsReceiptPrefs: SmsPreferences = SmsPreferences.NEVER_SET,
    @SerializedName("sms_reminders")
    val smsReminderPrefs: SmsPreferences = SmsPreferences.NEVER_SET
)

/** One SMS choice; NEVER_SET until the user has chosen. */
enum class SmsPreferences {
    @SerializedName("enabled") ENABLED,
    @SerializedName("disabled") DISABLED,
    @SerializedName("never_set") NEVER_SET;

    companion object {
        fun parse(enabled: Boolean): SmsPreferences = if (enabled) ENABLED else DISABLED
    }
}

val SmsPreferences.isNeverSet: Boolean
    get() = this == SmsPreferences.NEVER_SET

val SmsPreferences.isEnabled: Boolean
    get() = this == SmsPreferences.ENABLED
