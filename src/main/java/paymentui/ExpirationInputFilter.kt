package paymentui

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets through only text that can still become an expiry "MM/YY": a month 01-12, then the slash,
 * then the year's digits.
 */
class ExpirationInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        return if (PARTIAL_EXPIRY.matches(result)) null else ""
    }

    companion object {
        private val PARTIAL_EXPIRY = Regex("^(|[01]|0[1-9]|1[0-2])$|^(0[1-9]|1[0-2])/[0-9]{0,2}$")
    }
}
