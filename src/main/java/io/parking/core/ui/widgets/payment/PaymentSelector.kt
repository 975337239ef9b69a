/*
 * Shows either a selection prompt or the chosen payment method, with a caret and an accessibility
 * description built from a label and the selected item. The layout is inflated in init, and then
 * the display mode is read from attributes. Assigning paymentItem switches between the prompt and
 * selected views. It then fills in either a name line or wallet lines, depending on the item's
 * type, using that display mode.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.format.setAccessibilityRole
import io.parking.core.R
import payment.PaymentItem
import payment.PaymentItemHelper
import paymentui.PaymentDisplayMode

class PaymentSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    /**
     * The initial 0 does not go through the setter, so the caret keeps its layout visibility until
     * this property is assigned.
     */
    var caretVisibility: Int = 0
        set(value) {
            field = value
            findViewById<ImageView>(R.id.caret)!!.visibility = value
        }
    /**
     * The initializer runs before init but bypasses the setter. The label view therefore keeps its
     * layout text, and init copies this value into contentDescription itself.
     */
    var paymentTypeLabel: String = resources.getString(R.string.PAYMENT_TYPE_DEFAULT_LABEL)
        set(value) {
            field = value
            findViewById<TextView>(R.id.paymentTypeLabel)!!.text = value
            contentDescription = value
        }
    private var displayMode: PaymentDisplayMode = PaymentDisplayMode.NORMAL

    init {
        View.inflate(getContext(), R.layout.view_payment_selector, this)
        contentDescription = paymentTypeLabel
        setAccessibilityRole("button")

        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PaymentSelector,
            0, 0)

        try {
            if(a.hasValue(0)) {
                val id = a.getInt(0, 0)
                // The attribute's integer is used as an ordinal, e.g. 1 selects the second
                // PaymentDisplayMode; a value outside the enum's range throws.
                displayMode = PaymentDisplayMode.values()[id]
            }
        } finally {
            a.recycle()
        }
    }

    var paymentItem: PaymentItem? = null
        set(paymentItem) {
            field = paymentItem

            // Prompt and selected item are toggled as a pair on every assignment, so assigning
            // null brings the prompt back.
            findViewById<View>(R.id.selectPrompt)!!.visibility = if (paymentItem == null) View.VISIBLE else View.GONE
            findViewById<View>(R.id.selectedItem)!!.visibility = if (paymentItem == null) View.GONE else View.VISIBLE
            paymentItem?.let { thisPaymentItem : PaymentItem ->
                val paymentMethodName = findViewById<TextView>(R.id.paymentTypeName)!!
                paymentMethodName.setCompoundDrawablesWithIntrinsicBounds(
                    thisPaymentItem.getIcon(context),
                    null,
                    null,
                    null
                )
                paymentMethodName.visibility = View.VISIBLE

                // Any type not listed below keeps the visibility set above, with the brand icon
                // but the previous name text and description.
                when (thisPaymentItem.type) {
                    PaymentItem.PaymentItemType.CARD, PaymentItem.PaymentItemType.GOOGLEPAY, PaymentItem.PaymentItemType.PAYPAL -> {
                        findViewById<View>(R.id.walletInfo)!!.visibility = View.GONE
                        findViewById<View>(R.id.paymentTypeName)!!.visibility = View.VISIBLE
                        // For card, Google Pay and PayPal items, the selected-item block is hidden
                        // again after being shown above, leaving only the name line with the brand
                        // icon.
                        findViewById<View>(R.id.selectedItem)!!.visibility = View.GONE
                        paymentMethodName.text = thisPaymentItem.displayText(displayMode, context)
                        contentDescription = resources.getString(R.string.PAYMENT_TYPE_SELECTED_FORMAT,
                            paymentTypeLabel, PaymentItemHelper.describe(thisPaymentItem, context)
                        )
                    }

                    // Wallet items hide the name line and instead show two lines, the display text
                    // and the balance text.
                    PaymentItem.PaymentItemType.WALLET, PaymentItem.PaymentItemType.NEW_WALLET -> {
                        findViewById<View>(R.id.paymentTypeName)!!.visibility = View.GONE
                        findViewById<View>(R.id.walletInfo)!!.visibility = View.VISIBLE
                        findViewById<View>(R.id.selectedItem)!!.visibility = View.VISIBLE

                        findViewById<TextView>(R.id.topLineText)!!.text = thisPaymentItem.displayText(displayMode, context)
                        findViewById<TextView>(R.id.subLineText)!!.text = thisPaymentItem.getBalanceText(context)
                        contentDescription = resources.getString(R.string.PAYMENT_TYPE_SELECTED_FORMAT,
                            paymentTypeLabel, thisPaymentItem.displayText(displayMode, context)
                        )
                    }

                    else -> { }
                }
            }
            // The caret is forced visible on every assignment regardless of what caretVisibility
            // last set; that property still holds its old value.
            findViewById<View>(R.id.caret)!!.visibility = View.VISIBLE
            this.invalidate()
        }
}
