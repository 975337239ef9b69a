package app.display

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.checkout.CheckoutViewBinder
import io.parking.core.R
import io.parking.core.data.quote.Quote

/**
 * Checkout of a quote paid by card (or with no payment, or a validation code), and of a session's
 * extension: ControllerActivity's CONFIRM_PAYMENT_CONTROLLER and ADD_TIME_CONTROLLER, with the
 * quote's bundle as its arguments.
 */
class ConfirmPaymentController(args: Bundle) : BaseConfirmPaymentController(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.controller_confirm_payment, container, false)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        prepareCheckoutExpirationCountdownTimer(view.requireViewById(R.id.view_checkout_timer))
    }

    override fun bindQuote(quote: Quote, view: View) = CheckoutViewBinder.bindQuoteDetails(this, quote, view)

    override fun confirmClickListener() = View.OnClickListener { onPaymentSelected(it) }

    /** A wallet-only quote is paid from the wallet, which can't be changed here. */
    override fun showWalletOnlyState() {
        paymentSelector.caretVisibility = View.GONE
    }
}
