package paymentui

import android.text.Editable
import android.text.TextWatcher

/** Adds the slash after the month's two digits as they are typed, so "12" becomes "12/". */
class ExpirationTextWatcher : TextWatcher {
    private var deleting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        deleting = after < count
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        if (!deleting && s.length == 2 && !s.contains('/')) s.append('/')
    }
}
