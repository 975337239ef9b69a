package account.sms

/**
 * What the SMS settings screen saves: the national number, the number with its country calling
 * code ("+15551234567"; empty when no number was entered) and the two switches.
 */
data class SmsPreferencesUpdate(
    val nationalNumber: String,
    val countryIso: String,
    val smsReceiptsEnabled: Boolean,
    val smsRemindersEnabled: Boolean
)
