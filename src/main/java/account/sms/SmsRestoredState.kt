/*
 * Country code and phone kept to refill the screen over loaded values.
 */
package account.sms

data class SmsRestoredState(val countryIso: String, val phone: String)
