/*
 * A number-only text field for card numbers that shows the current card brand's icon at its end
 * and passes text changes to CreditCardTextWatcher.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.View
import app.payments.view.CardBrand
import com.google.android.material.textfield.TextInputEditText

class CreditCardEditText(context: Context, attrs: AttributeSet) :
    TextInputEditText(context, attrs) {

    /**
     * Assigning a brand sets the end compound drawable to that brand's icon and clears the start,
     * top and bottom drawables.
     */
    var cardType: CardBrand = CardBrand.OTHER
        set(value) {
            field = value
            val drawableEnd = field.icon
            setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableEnd, 0)
        }

    /**
     * Width in pixels of one "x" in this field's paint, truncated to an integer and computed once
     * at construction.
     */
    val cardPaddingSize: Int = paint.measureText("x").toInt()

    init {
        setInputType(InputType.TYPE_CLASS_NUMBER)
        addTextChangedListener(CreditCardTextWatcher(this))
        // Caps input at 20 characters of digits only; autofill hints exist only from API 26, hence
        // the version check.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        keyListener = DigitsKeyListener.getInstance("0123456789")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_NUMBER)
        }

    }
}
