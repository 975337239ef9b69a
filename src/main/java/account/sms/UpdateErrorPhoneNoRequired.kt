/*
 * An update state with no payload, kept as its own type so receivers can tell it apart from
 * UpdateError.
 */
package account.sms

import common.UnitValue

data class UpdateErrorPhoneNoRequired(val unit: UnitValue = UnitValue) : SmsUpdateState()
