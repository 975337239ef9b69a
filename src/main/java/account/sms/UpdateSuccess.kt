/*
 * An update state with no payload; the data class derives its equality and hashing from the unit
 * field.
 */
package account.sms

import common.UnitValue

data class UpdateSuccess(val unit: UnitValue = UnitValue) : SmsUpdateState()
