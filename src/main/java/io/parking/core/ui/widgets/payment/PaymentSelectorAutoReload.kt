/*
 * Shows the payment method used for automatic reloading, plus a status icon telling whether one is
 * set up. updatePaymentItem is the only way to change the item. It tints the caret and picks the
 * added or not-added icon, tint and click message, depending on whether the item is missing or
 * expired. For card-like types it also fills in the method name. Tapping the status icon opens a
 * dialog whose message also depends on the naked flag.
 */
package io.parking.core.ui.widgets.payment

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import io.parking.core.R
import app.format.setAccessibilityRole
import dialogs.AlertDialogBuilder
import extensions.DisposableExtensions
import payment.PaymentItem
import payment.PaymentItemHelper
import paymentui.PaymentDisplayMode

class PaymentSelectorAutoReload @JvmOverloads constructor(context: Context, attrs: AttributeSet) : RelativeLayout(
    context, attrs) {
    /**
     * Read-only outside the class; updatePaymentItem assigns it before deciding which state to
     * draw.
     */
    var paymentItem: PaymentItem? = null
        private set
    private var displayMode: PaymentDisplayMode = PaymentDisplayMode.SHORT

    init {
        View.inflate(getContext(), R.layout.view_autoreload_selector, this)
        // This description is replaced only when a card, Google Pay or PayPal item is shown; every
        // other path leaves the last one in place.
        contentDescription = resources.getString(R.string.AUTORELOAD_PROMPT)
        setAccessibilityRole("button")

        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.PaymentSelector,
            0, 0)

        try {
            if (a.hasValue(0)) {
                val id = a.getInt(0, 0)
                // The attribute's integer is an index into the enum's entries, so 0 selects the
                // first mode; an index past the end throws. Without the attribute, SHORT stays.
                displayMode =
                    PaymentDisplayMode.entries[id]
            }
        } finally {
            a.recycle()
        }
    }

    /**
     * naked selects the _MODE variant of each info message. Each call sets a new click listener on
     * the status icon, replacing the previous one.
     */
    fun updatePaymentItem(paymentItem: PaymentItem?, naked: Boolean) {
        this.paymentItem = paymentItem
        findViewById<View>(R.id.caret)!!.visibility = View.VISIBLE;
        findViewById<ImageView>(R.id.caret)!!.let {
            it.imageTintList = ColorStateList.valueOf(
                DisposableExtensions.getColorValue(
                    it.resources,
                    R.color.pcn_background_contrast
                )
            )
        }

        // A missing item and an expired one share the not-added icon and message and differ only
        // in tint: a null item gets the error colour, and an expired item gets the selected-status
        // colour.
        if(this.paymentItem == null || (this.paymentItem?.isExpired == true)) {
            val image = findViewById<ImageView>(R.id.autoReloadEnabledIV)!!
            if((this.paymentItem?.isExpired == true)) {
                image.imageTintList = ColorStateList.valueOf(
                    DisposableExtensions.getColorValue(
                        image.resources,
                        R.color.pcn_selected_status
                    )
                )
            }
            else {
                image.imageTintList = ColorStateList.valueOf(
                    DisposableExtensions.getColorValue(
                        image.resources,
                        R.color.pcn_brand_status_error
                    )
                )
            }
            image.setImageResource(R.drawable.ic_ic_status_2_not_added)
            image.setOnClickListener {
                showMessageDialog(
                    image.resources?.getString(R.string.AUTORELOAD_PROMPT),
                    image.resources?.getString(if (naked) R.string.AUTORELOAD_INFO_NOT_ADDED_MODE else R.string.AUTORELOAD_INFO_NOT_ADDED)
                )
            }
            // No method name is shown in this state, and the name text from an earlier item stays
            // in the hidden view.
            findViewById<View>(R.id.paymentTypeName)!!.visibility = View.GONE
        } else {
            paymentItem?.let { payItem : PaymentItem ->
                val image = findViewById<ImageView>(R.id.autoReloadEnabledIV)!!
                image.imageTintList = ColorStateList.valueOf(
                    DisposableExtensions.getColorValue(
                        image.resources,
                        R.color.pcn_interactive
                    )
                )
                image.setImageResource(R.drawable.ic_ic_status_2_added)
                image.setOnClickListener {
                    showMessageDialog(
                        image.resources?.getString(R.string.AUTORELOAD_PROMPT),
                        image.resources?.getString(if (naked) R.string.AUTORELOAD_INFO_ADDED_MODE else R.string.AUTORELOAD_INFO_ADDED)
                    )
                }

                val paymentMethodName = findViewById<TextView>(R.id.paymentTypeName)!!
                paymentMethodName.setCompoundDrawablesWithIntrinsicBounds(
                    payItem.getIcon(context),
                    null,
                    null,
                    null
                )


                paymentMethodName.visibility = View.VISIBLE

                // Only card, Google Pay and PayPal items get name text and an updated description;
                // wallet and other types show the icon next to whatever text the view already had.
                when (payItem.type) {
                    PaymentItem.PaymentItemType.CARD, PaymentItem.PaymentItemType.GOOGLEPAY, PaymentItem.PaymentItemType.PAYPAL -> {
                        paymentMethodName.visibility = View.VISIBLE
                        paymentMethodName.text = payItem.displayText(displayMode, context)
                        contentDescription = resources.getString(
                            R.string.PAYMENT_TYPE_SELECTED_FORMAT,
                            resources.getString(R.string.AUTORELOAD_PROMPT), PaymentItemHelper.describe(payItem, context)
                        )
                    }
                    PaymentItem.PaymentItemType.WALLET, PaymentItem.PaymentItemType.NEW_WALLET -> { }
                    else -> { }
                }
            }
        }
        this.invalidate()
    }

    private fun showMessageDialog(title: String?, message: String?) {

        // Leaves without showing anything if no context is available.
        val activity: Context = context ?: return

        val dialog: AlertDialog = AlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) {
                    di: DialogInterface, _: Int -> di.dismiss()
            }
            .create()

        // Highlight the positive button while it has focus
        dialog.setOnShowListener {
            // This runs in the show listener because getButton returns the dialog's buttons only
            // once the dialog has been shown.
            val backgroundFocused = ContextCompat.getDrawable(activity, R.drawable.dialog_button_background_focused)
            val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // The focused background is applied while the button has focus and removed when it
            // loses focus; one drawable instance serves both the initial state and the listener.
            val focusChangeListener: View.OnFocusChangeListener = View.OnFocusChangeListener {
                    view: View, hasFocus: Boolean ->
                if (hasFocus) {
                    view.background = backgroundFocused
                } else {
                    view.background = null
                }
            }
            button.background = backgroundFocused
            button.onFocusChangeListener = focusChangeListener
            // Focus in touch mode is enabled so requestFocus succeeds even without a keyboard,
            // giving the button its highlighted background as soon as the dialog appears.
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }

        dialog.show()
    }
}
