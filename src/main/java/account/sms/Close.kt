/*
 * A screen state with no payload; the defaulted unit field gives the data class its required
 * constructor parameter.
 */
package account.sms

import common.UnitValue

data class Close(val unit: UnitValue = UnitValue) : SmsScreenState()
