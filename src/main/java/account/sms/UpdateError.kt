/*
 * An update state with no payload; no error detail comes with it, only its type.
 */
package account.sms

import common.UnitValue

data class UpdateError(val unit: UnitValue = UnitValue) : SmsUpdateState()
