/*
 * Root type for save outcomes that the updater reports to observers.
 */
package account.sms

sealed class SmsUpdateState
