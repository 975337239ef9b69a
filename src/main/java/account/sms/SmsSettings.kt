/*
 * The loader's resolved SMS flags, user type and parsed phone, handed to the view model.
 */
package account.sms

import io.parking.core.data.user.UserType

data class SmsSettings(
    val userType: UserType?,
    val userSmsReceiptsEnabled: Boolean,
    val userSmsReminderEnabled: Boolean,
    val userIso: String,
    val phoneNationalNo: String
) : SmsState()
