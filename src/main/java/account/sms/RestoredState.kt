/*
 * A screen state holding a nullable user type plus the country ISO and phone strings.
 */
package account.sms

import io.parking.core.data.user.UserType

data class RestoredState(
    val userType: UserType?,
    val countryIso: String,
    val phone: String
) : SmsScreenState()
