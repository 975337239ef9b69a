package account.sms

import common.UnitValue

/** The user or the session's zone could not be loaded. */
data class LoadError(val unit: UnitValue = UnitValue) : SmsState()
