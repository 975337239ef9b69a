/*
 * Picks the SMS alerts tile's subtitle from the user's settings: one of four strings, chosen by
 * whether receipt texts and reminder texts are enabled.
 */
package app.sessiondetail

import android.content.Context
import io.parking.core.R
import io.parking.core.data.user.UserSettings
import io.parking.core.data.user.isEnabled
import javax.inject.Inject

/** The SMS alerts tile's subtitle: which texts (receipts, reminders) the user gets. */
class SmsPreferencesUpdate @Inject constructor(private val context: Context) {
    fun subtitle(settings: UserSettings): String = context.getString(
        when {
            // Checked first, because each single-case branch below would also match when both
            // kinds are enabled.
            settings.smsReceiptPrefs.isEnabled && settings.smsReminderPrefs.isEnabled -> R.string.sms_alerts_all
            settings.smsReceiptPrefs.isEnabled -> R.string.sms_settings_receipts
            settings.smsReminderPrefs.isEnabled -> R.string.sms_settings_reminders
            else -> R.string.sms_alerts_off
        }
    )
}
