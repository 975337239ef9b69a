/*
 * A screen state holding both SMS toggles, a nullable user type, the ISO code and the national
 * mobile number.
 */
package account.sms

import io.parking.core.data.user.UserType

data class SmsUiModel(
    val smsReceiptsEnabled: Boolean,
    val smsRemindersEnabled: Boolean,
    val userType: UserType?,
    val userIso: String,
    val mobileNationalNumber: String
) : SmsScreenState()
