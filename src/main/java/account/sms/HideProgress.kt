/*
 * A screen state with no payload; construct it as HideProgress(), since the unit field has a
 * default.
 */
package account.sms

import common.UnitValue

data class HideProgress(val unit: UnitValue = UnitValue) : SmsScreenState()
