/*
 * Binds wallets and auto-reload into the open-session screen. bindWallets sets the auto-reload
 * switch from autoPaySetting and shows the auto-reload selector only when wallets exist. It
 * preselects the first wallet and passes its card's expiry to bindDisclaimer. Clicks on both
 * selectors branch on the auto-pay value captured at bind time: with it off, the payment selector
 * opens showAutoReloadFailureDialog, whose continue button calls enableAutoReload. With it on,
 * clicks open showPaymentMethodSheet when there are no wallets, or otherwise open the details of
 * the first wallet. showPaymentMethodSheet builds its sheet from the first offer in viewState.
 */
package app.wallet.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import dialogs.AlertDialogBuilder
import extensions.throttledClicks
import app.format.PaymentSheetBuilder
import app.format.formatRoundedPrice
import io.parking.core.R
import paymentmethod.WalletMethod
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.getAutoReloadPaymentSelectorItem
import ui.opensession.OpenSessionFragment

fun OpenSessionFragment.bindWallets(wallets: List<Wallet>, forceSetupReload: Boolean) {
    val paymentSelector = binding.paymentSelector
    val autoReloadSelector = binding.autoReloadPaymentSelector
    // A null autoPaySetting counts as off. The value is captured once, so the click handlers below
    // keep using the bind-time value even if the setting changes later.
    val preWiredAutoReload = this.autoPaySetting ?: false
    val autoReloadEnabled = binding.autoReloadSwitch
    autoReloadEnabled.isChecked = preWiredAutoReload


    // An empty wallet list hides the auto-reload selector entirely.
    autoReloadSelector.visibility = if (wallets.isEmpty()) View.GONE else View.VISIBLE
    // Only the first wallet is used, both here and in the click handlers.
    wallets.firstOrNull()?.let {
        // Set initial state of payment selector to selected wallet
        paymentSelector.paymentItem = WalletMethod(wallet = it)
        val item = it.getAutoReloadPaymentSelectorItem()
        autoReloadSelector.paymentItem = item
        // The expired flag is true only when the wallet has a card and isExpired reports true; a
        // missing card counts as not expired.
        bindDisclaimer(
            this.viewState?.isPaymentRequired,
            this.viewState?.isAuthorizationRequired,
            it.card?.isExpired() == true)
    }

    paymentSelector.throttledClicks().subscribe {
        // When auto-pay was off at bind time, the payment selector shows the failure dialog
        // instead of navigating.
        if (preWiredAutoReload != true) {
            showAutoReloadFailureDialog()
        } else {
            if (wallets.isEmpty()) {
                this.showPaymentMethodSheet()
            } else {
                wallets.firstOrNull()?.id
                    ?.let { navHandler.showWalletDetails(router, it, true) }
            }
        }
    }

    // Set Actions for Autoreload selector
    (autoReloadSelector.findViewById(R.id.selectedItem) as View?)?.throttledClicks()
        ?.subscribe {
            // When auto-pay was off at bind time, a click on the auto-reload item does nothing.
            if(preWiredAutoReload == true) {
                if (wallets.isEmpty()) {
                    this.showPaymentMethodSheet()
                } else {
                    wallets.firstOrNull()?.id
                        ?.let { navHandler.showWalletDetails(router, it, true) }

                }
            }
        }
    this.showEmptyState()
}

fun OpenSessionFragment.bindDisclaimer(paymentRequired: Boolean?, authorizationRequired: Boolean?, isExpired: Boolean) {
    if(isExpired) {
        // The caret is only wired while the card is expired. The `!!` requires the caret view to
        // exist in the selector layout.
        this.binding.autoReloadPaymentSelector.findViewById<ImageView>(R.id.caret)!!.setOnClickListener {
            // The limit message is shown only when both flags are true. If either is false or
            // null, for example payment true and authorization null, the add-card message is
            // shown.
            val message = if (paymentRequired == true && authorizationRequired == true)
                R.string.msg_limit_payment else R.string.msg_add_credit_card
            val title = this.resources?.getString(R.string.title_auto_reload_disclaimer)
            this.showDialog(title, this.resources?.getString(message))
        }
    }
}

@SuppressLint("CheckResult")
fun OpenSessionFragment.showPaymentMethodSheet() {
    // No sheet is shown when viewState is null. A missing offers list leaves session null, and the
    // defaults below then apply.
    this.viewState?.let { viewState ->// Fetch data
        val session = viewState.offers?.data?.firstOrNull()

        // Build the list of PaymentMethod
        activity?.let {
            // With no session or charge, the price is formatted from 20f with an empty currency
            // string.
            val initialCharge = session?.initialCharge?.value ?: 20f
            val currency = session?.currency.orEmpty()
            val formattedPrice = formatRoundedPrice(initialCharge, currency, activity as Context)
            PaymentSheetBuilder(it).apply {
                title = resources?.getString(R.string.title_payment_method_sheet)
                subtitle = resources?.getString(R.string.sheet_payment_subtitle, formattedPrice)
                footer = resources?.getString(R.string.payment_sheet_notice)
                headerLayoutRes = R.layout.layout_header_payment_method_sheet
                itemLayoutRes = R.layout.layout_payment_item

                val acceptedPaymentTypes = session?.acceptedCards ?: emptyList()
                // These are the rows the sheet displays. The click handler indexes into this same
                // list by position.
                commonItems = this@showPaymentMethodSheet.resolvePaymentTypes(acceptedPaymentTypes)

                // Keep only the accepted credit card brands, upper-cased
                val paymentMethodList = session?.acceptedCards
                    ?.mapNotNull { method ->
                        if (PaymentOption.PaymentOptionCreditCards.entries.map { it.name.lowercase() }.contains(method)) {
                            // An accepted value passes only if it equals a lowercased
                            // PaymentOptionCreditCards entry name, so it must already be
                            // lowercase. Kept values are uppercased and then deduplicated.
                            method.uppercase()
                        } else {
                            null
                        }
                    }?.distinct() ?: emptyList()

                // The error dialog gets the tapped item and the brand list as rendered by Kotlin
                // List.toString, in the form "[A, B]".
                itemClickListener = { _, position ->
                    showErrorDialog(
                        this.commonItems[position],
                        paymentMethodList.toString()
                    )
                }

                // Show the dialog
                build().show()
                build()
            }
        }
    }
}

/**
 * The title is formatted with the app name, and the body with both the app name and sessionTitle.
 * Nothing is shown without an activity.
 */
fun OpenSessionFragment.showAutoReloadFailureDialog() {
    this.activity?.let { currentActivity ->
        val appName = getString(R.string.app_name)
        val location = sessionTitle
        val title =
            this.resources?.getString(R.string.title_not_available, appName)
        val body = this.resources?.getString(R.string.msg_auto_reload_failed, appName, location)

        AlertDialogBuilder(currentActivity)
            .setTitle(title)
            .setMessage(body)
            .setNegativeButton(R.string.action_cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.action_continue) { dialog, _ ->
                enableAutoReload()
                // Auto-reload is enabled before the dialog is dismissed. Cancel only cancels the
                // dialog.
                dialog.dismiss()
            }
            .create()
            .apply {
                // Button lookup and styling run in the show listener, once the dialog is
                // displayed.
                setOnShowListener {// Set focus listeners for the buttons
                    val positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE)
                    val drawable = ContextCompat.getDrawable(currentActivity, R.drawable.button_default_bg)
                    val negativeButton = this.getButton(DialogInterface.BUTTON_NEGATIVE)
                    // One listener serves both buttons. The focused button gets the default
                    // background drawable, and losing focus clears the background to null.
                    val listener = View.OnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) {
                            view.background = drawable
                        } else {
                            view.background = null
                        }
                    }

                    positiveButton.onFocusChangeListener = listener
                    negativeButton.onFocusChangeListener = listener

                    // Make the buttons focusable
                    positiveButton.isFocusable = true
                    // Focus in touch mode lets the focus background also apply when the buttons
                    // are used by touch.
                    positiveButton.isFocusableInTouchMode = true
                    negativeButton.isFocusable = true
                    negativeButton.isFocusableInTouchMode = true
                }
                show()
            }
    }
}
