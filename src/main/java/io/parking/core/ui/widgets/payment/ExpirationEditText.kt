/*
 * A numeric text field for card expiry entry that accepts only digits and a slash, with formatting
 * done by ExpirationTextWatcher.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import paymentui.ExpirationInputFilter
import paymentui.ExpirationTextWatcher

class ExpirationEditText(context: Context, attrs: AttributeSet) :
    TextInputEditText(context, attrs) {

    init {
        setInputType(InputType.TYPE_CLASS_NUMBER)
        addTextChangedListener(ExpirationTextWatcher())
        // ExpirationInputFilter runs before the five-character cap, since filters are applied in
        // array order.
        filters = arrayOf<InputFilter>(ExpirationInputFilter(), InputFilter.LengthFilter(5))
        keyListener = DigitsKeyListener.getInstance("0123456789/")
    }
}
