/*
 * State that makes the settings fragment show its progress bar.
 */
package account.sms

data class ShowProgress(val unit: Unit = Unit) : SmsScreenState()
