package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import io.parking.core.R

/** A phone number field for the country [iso]; it checks the number with libphonenumber. */
class PhoneNumberEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    /** The country the number is read in (ISO 3166 code). */
    var iso: String? = null

    private val phoneUtil = PhoneNumberUtil.getInstance()

    private fun parse(): Phonenumber.PhoneNumber? = try {
        phoneUtil.parse(text?.toString() ?: "", iso ?: "")
    } catch (e: NumberParseException) {
        null
    }

    /**
     * Gives the number as country code and number, digits only (e.g. "15551234567"), when it can
     * be a number of the country; otherwise the field shows the error.
     */
    fun checkPhoneNumber(onNumber: (String) -> Unit) {
        val number = parse()
        if (number != null && phoneUtil.isPossibleNumber(number)) {
            onNumber("${number.countryCode}${phoneUtil.getNationalSignificantNumber(number)}")
        } else {
            error = context.getString(R.string.get_started_phone_number_invalid)
        }
    }

    /** Gives the number without its country code, when it parses. */
    fun validate(onNumber: (String) -> Unit) {
        parse()?.let { onNumber(phoneUtil.getNationalSignificantNumber(it)) }
    }

    /** The sign before the country calling code of an entered number ("+"), or "" while the field is empty. */
    val prePreFix: String
        get() = if (text.isNullOrBlank()) "" else "+"

    /** The hint shown while the field is empty. */
    var customHint: String?
        get() = hint?.toString()
        set(value) { hint = value }

    /** Gives the number with its country code (see checkPhoneNumber), or "" when the field is empty. */
    fun setOnPhoneWithCodeEntered(onNumber: (String) -> Unit) {
        if (text.isNullOrBlank()) onNumber("") else checkPhoneNumber(onNumber)
    }

    /** Gives the number without its country code, or "" when the field is empty. */
    fun setOnNationalNumberEntered(onNumber: (String) -> Unit) {
        if (text.isNullOrBlank()) onNumber("") else validate(onNumber)
    }

    /** The field holds text that is no possible number of its country. */
    fun hasInvalidNumber(): Boolean {
        if (text.isNullOrBlank()) return false
        val number = parse()
        return number == null || !phoneUtil.isPossibleNumber(number)
    }

    /**
     * Gives the number entered: "+", country code and number when it reads as a number of the
     * field's country, else the text as typed (empty when nothing is).
     */
    fun setOnPhoneNumberCompleted(onCompleted: (String) -> Unit) {
        val number = parse()
        onCompleted(
            if (number != null && phoneUtil.isPossibleNumber(number)) {
                "+${number.countryCode}${phoneUtil.getNationalSignificantNumber(number)}"
            } else {
                text?.toString() ?: ""
            }
        )
    }

    /** The labels that name this field and its country button, for accessibility. */
    fun setLabels(numberLabel: android.widget.TextView, countryLabel: android.widget.TextView) {
        numberLabel.labelFor = id
        contentDescription = "${numberLabel.text}, ${countryLabel.text}"
    }
}
