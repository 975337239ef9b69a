/*
 * Root type for loader output, such as SmsSettings and LoadError.
 */
package account.sms

sealed class SmsState
