/*
 * A navigation event with no payload; it can be built with no arguments because unit has a
 * default.
 */
package account.sms

import common.UnitValue

data class DoNotDisplaySms(val unit: UnitValue = UnitValue) : SmsNavigationEvent()
