/*
 * Root type for every event the view model emits to the screen.
 */
package account.sms

sealed class SmsScreenState
