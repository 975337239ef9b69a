/*
 * A navigation event with no payload that extends SmsNavigationEvent; its only field is the
 * defaulted unit.
 */
package account.sms

import common.UnitValue

data class YesDisplaySms(val unit: UnitValue = UnitValue) : SmsNavigationEvent()
