/*
 * A screen state with no payload; the type alone carries the meaning, since unit holds no data.
 */
package account.sms

import common.UnitValue

data class PhoneNumRequiredError(val unit: UnitValue = UnitValue) : SmsScreenState()
