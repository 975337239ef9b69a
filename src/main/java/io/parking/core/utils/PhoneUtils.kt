package io.parking.core.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import javax.inject.Inject

/** Phone number parsing and formatting, on libphonenumber. */
class PhoneUtils @Inject constructor() {
    private val phoneUtil = PhoneNumberUtil.getInstance()

    /** Reads [phone]; a number without "+" is read in [defaultRegion]. Throws NumberParseException. */
    fun parse(phone: String, defaultRegion: String): Phonenumber.PhoneNumber = phoneUtil.parse(phone, defaultRegion)

    fun getRegionCodeForCountryCode(countryCode: Int): String = phoneUtil.getRegionCodeForCountryCode(countryCode)

    /** The number as dialled inside [countryIso], e.g. "(555) 123-4567". */
    fun formatNationalNumber(number: Phonenumber.PhoneNumber, countryIso: String): String =
        if (number.countryCode == phoneUtil.getCountryCodeForRegion(countryIso.uppercase()))
            phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        else phoneUtil.formatOutOfCountryCallingNumber(number, countryIso.uppercase())

    /** The number in E.164, e.g. "+15551234567". */
    fun formatWithCountryCode(number: Phonenumber.PhoneNumber): String =
        phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
}
