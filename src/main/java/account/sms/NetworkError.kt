/*
 * A screen state with no payload; its only field is the defaulted unit value.
 */
package account.sms

import common.UnitValue

data class NetworkError(val unit: UnitValue = UnitValue) : SmsScreenState()
