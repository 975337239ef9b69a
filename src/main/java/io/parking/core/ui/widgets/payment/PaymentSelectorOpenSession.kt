/*
 * Shows the payment method chosen for a session, or a prompt when none is chosen, with a brand
 * icon, a name line and an optional detail line. Its layout is inflated in init, and the display
 * mode is read from the shared PaymentSelector attribute. After that, each paymentItem assignment
 * recolours the caret and refreshes the views.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.attrs.R
import extensions.DisposableExtensions
import paymentitems.PaymentItem
import paymentui.PaymentDisplayMode

class PaymentSelectorOpenSession @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var displayMode: PaymentDisplayMode = PaymentDisplayMode.NAME_AND_TAIL

    var paymentItem: PaymentItem? = null
        set(paymentItem) {
            field = paymentItem

            findViewById<View>(R.id.caret).visibility = View.VISIBLE

            // With no item, the prompt is shown and the caret takes the interactive colour; with
            // an item, the prompt is hidden and the caret uses the contrast colour.
            if(paymentItem == null) {
                findViewById<View>(R.id.sessionSelectPrompt).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.caret).let {
                    it.imageTintList = ColorStateList.valueOf(DisposableExtensions.getColorValue(it.resources, R.color.pcn_interactive))
                }
            }
            else {

                findViewById<View>(R.id.sessionSelectPrompt).visibility = View.GONE
                findViewById<ImageView>(R.id.caret).let {
                    it.imageTintList = ColorStateList.valueOf(DisposableExtensions.getColorValue(it.resources, R.color.pcn_background_contrast))
                }
            }
            // Clearing the item does not reset the icon, name or detail views, so they keep the
            // last item's content beside the prompt.
            paymentItem?.let { thisPaymentItem : PaymentItem ->
                findViewById<ImageView>(R.id.brandIcon).let {
                    it.setImageDrawable(thisPaymentItem.getIcon(context))
                }

                findViewById<TextView>(R.id.paymentMethodName).let{
                    it.visibility = View.VISIBLE
                    it.text = thisPaymentItem.displayText(displayMode, it.context)

                }
                findViewById<TextView>(R.id.paymentMethodInfo).let{
                    val details = thisPaymentItem.getDetails(it.context)

                    // This is true when details is null (null != false) or empty, hiding the line
                    // in both cases; only non-empty text is shown.
                    if(details?.isNullOrEmpty() != false) {
                        it.visibility = View.GONE
                    }
                    else {
                        it.visibility = View.VISIBLE
                        it.text = details
                    }
                }
            }
            invalidate()
        }

    init {
        View.inflate(getContext(), R.layout.view_open_session_payment_selector, this)

        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PaymentSelector,
            0, 0)

        try {
            if(a.hasValue(0)) {
                val id = a.getInt(0, 0)
                // The attribute integer is used as an ordinal into PaymentDisplayMode;
                // NAME_AND_TAIL is kept when the attribute is absent.
                displayMode = PaymentDisplayMode.values()[id]
            }
        } finally {
            a.recycle()
        }
    }
}
