package account.sms

/** Events that drive navigation of the SMS routing screen */
sealed class SmsNavigationEvent
