/*
 * Runs a screen that buys a wallet offer from a quote and funds it with a card, a PayPal account
 * or a Google Pay token. requestQuote turns the quote's offer options into payment details. The
 * confirm button goes through onPayClicked to processPayment, and Google Pay comes back through
 * onActivityResult, but both end in the same createWallet call. Every createWallet result goes to
 * walletObserver. It shows progress, then shows the new balance and after two seconds moves on to
 * the check-status screen, or on error flags the failure and closes.
 */
package wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.format.formatRoundedPrice
import app.display.BaseConfirmPaymentController
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import messages.UiMessage as ErrorDialog
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.payments.getOfferBalance
import io.parking.core.data.payments.getOfferCost
import io.parking.core.data.quote.offerOptions
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import org.json.JSONException
import org.json.JSONObject
import payment.PaymentItem
import paymentmethod.CardMethod as CardFormatter
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import ui.theme.PassTheme
import purchase.WalletPurchase.PaymentDetails
import app.ui.switches.AppTopBar

class PurchaseWalletOnlyController(args: Bundle) : PaymentMethodFragment(args) {
    /**
     * Set on each non-null quote emission so the PayPal add-method screen can be opened with its
     * id; it stays null until requestQuote's observer has run.
     */
    private var quote: Quote? = null
    private lateinit var loading: ProgressBar
    private lateinit var fundWalletContainer: LinearLayout
    private lateinit var appBar: ComposeView

    override val screenName: String = "purchase_wallet"

    /**
     * A getter, so it returns clickListener, declared at the end of the class, each time the base
     * class asks for it.
     */
    override val confirmClickListener get() = clickListener

    /**
     * The bar is built with an empty title and a back button wired to onBackPressed, and the
     * composition is disposed when the view tree's lifecycle is destroyed.
     */
    override fun setTitle(title: String) {
        view?.findViewById<ComposeView>(R.id.app_bar)?.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                PassTheme {
                    AppTopBar(
                        showBackButton = true,
                        title = "",
                        onBack = ::onBackPressed
                    )
                }
            }
        }
    }

    /**
     * Binds the lateinit views that setLoadingState, bindWalletItem and onWalletResource use
     * without checks, so those must run after this; requireViewById throws if the layout lacks any
     * of these ids.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        loading = view.requireViewById(R.id.loading_view)
        fundWalletContainer = view.requireViewById(R.id.fund_wallet_container)
        paymentSelector = view.requireViewById(R.id.payment_selector)
        confirmButton = view.requireViewById(R.id.confirm_purchase_wallet_button)
        appBar = view.requireViewById(R.id.app_bar)

        paymentSelector.paymentTypeLabel = getString(R.string.fund_with)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.controller_purchase_wallet, container, false)
    }

    /**
     * Shows the offer cost, rounded and formatted for the given currency, both as the balance text
     * and inside the fund-wallet title, and relabels the confirm button to purchase.
     */
    override fun bindWalletItem(view: View, currency: String, balance: Float?, cost: Float) {
        // always show add wallet option
        fundWalletContainer.isVisible = true
        val formattedCost = formatRoundedPrice(cost, currency, activity as Context)
        val title = resources?.getString(R.string.fund_wallet_title, formattedCost)
        view.requireViewById<TextView>(R.id.wallet_balance).text = formattedCost
        view.requireViewById<TextView>(R.id.just_add).text = title

        view.requireViewById<TextView>(
            R.id.offer_title
        ).text = resources?.getString(R.string.have_a_purchase)
        confirmButton.button?.text = resources?.getString(R.string.purchase)
    }

    override fun updateWalletList(view: View, walletItems: List<PaymentDetails>) {}

    /**
     * Observes the quote for QUOTE_ID, which reads as 0 when newInstance got no id. Every emission
     * runs the callback again, so it can fire more than once.
     */
    override fun requestQuote(callback: (List<PaymentDetails>?, Quote?) -> Unit) {
        viewModel.getQuote(args.getLong("QUOTE_ID")).observe(this) {
            // A null quote is passed on as (null, null) and leaves the stored quote unchanged.
            if (it == null) {
                callback(null, it)
                return@observe
            }
            quote = it
            // Options without an offer are dropped, so three options with one missing offer give
            // two details. price holds the offer balance and amount the offer cost, and each item
            // takes the method selected at that moment.
            val items = it.offerOptions.mapNotNull { optionVo ->
                optionVo.offer?.let { offer ->
                    PaymentDetails(
                        id = offer.id,
                        type = "OFFER",
                        currency = it.currency,
                        price = optionVo.getOfferBalance(),
                        amount = optionVo.getOfferCost(),
                        title = offer.name,
                        initialCharge = null,
                        method = viewModel.selectedMethod.value
                    )
                }
            }
            callback(items, it)
        }
    }

    /**
     * Hides the selector, confirm button, top bar and fund section, so no second payment can start
     * while the wallet request runs.
     */
    private fun setLoadingState(view: View) {
        confirmButton.setLoading(true)
        paymentSelector.isVisible = false
        confirmButton.isInvisible = true
        // Hide top
        appBar.isInvisible = true

        fundWalletContainer.isVisible = false
    }

    /**
     * Returns without feedback when the view, the selected method or the shared payment details
     * are missing. Only an empty payment selector shows a dialog, with English fallback text when
     * resources are unavailable.
     */
    private fun onPayClicked(view: View) {
        val parentView = this.view ?: return
        val selectedMethod = viewModel.selectedMethod.value ?: return
        val details = paymentSharedViewModel.selectedPaymentDetails ?: return

        if (paymentSelector.paymentItem == null) {
            val message = resources?.getString(R.string.payment_method_invalid)
                ?: "Please select a valid payment type to continue"
            showErrorDialog(ErrorDialog.newInstance(message))
            return
        }

        processPayment(parentView, selectedMethod, details)
    }

    /**
     * SUCCESS with null data leaves the spinner showing and does nothing else.
     */
    private fun onWalletResource(resource: Resource<Wallet>) {
        when (resource.status) {
            Status.SUCCESS -> {
                val parentView = view ?: return
                resource.data?.let {
                    loading.isVisible = false
                    showWalletBalance(parentView, it)
                }
            }
            Status.ERROR -> {
                loading.isVisible = false

                // Flag the failed wallet purchase before leaving
                purchaseWalletSharedViewModel.walletError().value = true
                closeController()
            }
            Status.LOADING -> loading.isVisible = true
        }
    }

    /**
     * Shows the new wallet's balance in two views, formatted in the currency of the wallet's
     * offer.
     */
    private fun showWalletBalance(view: View, data: Wallet) {
        view.requireViewById<View>(R.id.wallet_balance_container).isVisible = true
        val walletBalance = view.requireViewById<TextView>(R.id.wallet_balance)
        walletBalance.isVisible = true
        val balance = data.balance
        val currency = data.offer.currency
        val formattedCost = formatRoundedPrice(balance, currency, activity as Context)
        view.requireViewById<TextView>(R.id.balance_amount).text = formattedCost
        walletBalance.text = resources?.getString(R.string.wallet_balance, formattedCost)

        // Marks the shared payment state as processing only when the screen was opened from the
        // checkout card list.
        if (args.getBoolean("FROM_CHECKOUT_CARD_LIST")) {
            paymentSharedViewModel.processing = true
        }

        // Leave the screen after a short delay
        Handler(Looper.getMainLooper()).postDelayed({ this.submitPurchase() }, 2000)
    }

    /**
     * Opens check-status for the same quote, then closes this screen. Missing zone data falls back
     * to 0 and empty strings. The plate is the selected space's number if there is one, else the
     * vehicle's plate, else empty. When no zone-flow value exists, the purchase counts as zone
     * flow.
     */
    private fun submitPurchase() {
        navigationHandler.showCheckStatus(
            router,
            quoteId = args.getLong("QUOTE_ID"),
            walletId = null,
            zoneId = purchaseWalletSharedViewModel.selectedZone()?.id ?: 0L,
            zoneName = purchaseWalletSharedViewModel.selectedZone()?.name ?: "",
            zoneNumber = purchaseWalletSharedViewModel.selectedZone()?.number ?: "",
            plateNumber = purchaseWalletSharedViewModel.selectedSpace()?.number
                ?: (purchaseWalletSharedViewModel.selectedVehicle()?.licensePlateNumber ?: ""),
            zoneFlow = purchaseWalletSharedViewModel.isZoneFlow() ?: true,
            currency = preferences.currencyCode(),
            walletPurchased = true
        )
        closeController()
    }

    /**
     * Creates a wallet with the selected payment method
     */
    private fun processPayment(view: View, method: PaymentItem, details: PaymentDetails) {
        if (method is GooglePayMethod) {
            // Google Pay can't be asked for a token here (its stand-in is never ready).
            showErrorString(BaseConfirmPaymentController.ErrorCode.PAYMENT_FAILED.errorString)

            // If Google Pay, return before payment token is valid
            return
        }

        // Cards and saved PayPal accounts take the same path: the screen enters its loading state,
        // and the offer amount is sent as both the initial fund amount and the maximum allowable
        // outstanding balance.
        if (method is CardFormatter) {
            setLoadingState(view)
            viewModel.createWallet(
                details.id,
                method,
                details.amount,
                details.amount
            ).observe(
                this,
                walletObserver
            )
        } else if (method is PayPalMethod) {
            // A PayPal item with id 0 has no saved account yet, so the user is sent to add one,
            // with Google Pay and saved cards barred.
            if (method.id == 0L) {
                navigationHandler.showAddPaymentMethod(
                    router,
                    quote?.id,
                    disallowGooglePay = true,
                    disallowSavedCards = true,
                    disallowPayPal = false,
                    disallowApplePay = false
                )
            } else {
                setLoadingState(view)
                viewModel.createWallet(
                    details.id,
                    method,
                    details.amount,
                    details.amount
                ).observe(
                    this,
                    walletObserver
                )
            }
        } else {
            // Any other method type shows a generic error and leaves the screen.
            showGenericError()
            closeController()
        }
    }

    /**
     * Handles the Google Pay payment data result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Google Pay load payment data request
        if (requestCode == 111) {
            // Result codes other than error and OK, such as a cancel, are ignored.
            when (resultCode) {
                AutoResolveHelper.RESULT_ERROR ->
                    showErrorString(BaseConfirmPaymentController.ErrorCode.PAYMENT_FAILED.errorString)
                Activity.RESULT_OK -> {
                    data?.let {
                        try {
                            // If the intent holds no payment data the block exits silently. JSON
                            // missing any key on the paymentMethodData.tokenizationData.token path
                            // throws JSONException and shows the payment-failed error.
                            val paypalData = JSONObject(
                                PaymentData.getFromIntent(it)
                                    ?.toJson() ?: return@let
                            )
                            val paymentToken = paypalData
                                .getJSONObject("paymentMethodData")
                                .getJSONObject("tokenizationData")
                                .getString("token")
                            // The wallet is created only after the token update job completes and
                            // the shared selected method then emits an item with a non-empty
                            // token.
                            paymentSharedViewModel
                                .updatePaymentWithGPayToken(paymentToken).invokeOnCompletion {
                                    paymentSharedViewModel.selectedMethod.reObserve(this) {
                                        // Items without a token are skipped and the observer stays
                                        // attached, waiting for the next emission.
                                        if (it == null || it.paymentData?.token
                                            .isNullOrEmpty()
                                        ) {
                                            return@reObserve
                                        }

                                        val parentView = view ?: return@reObserve
                                        val details =
                                            paymentSharedViewModel.selectedPaymentDetails
                                                ?: return@reObserve
                                        // Only trigger the creation of a wallet item once
                                        paymentSharedViewModel.selectedMethod.removeObservers(
                                            this
                                        )
                                        setLoadingState(parentView)

                                        // Unlike the other paths, this sends the shared view
                                        // model's selected item, which carries the Google Pay
                                        // token.
                                        viewModel.createWallet(
                                            details.id,
                                            it,
                                            details.amount,
                                            details.amount
                                        ).observe(
                                            this,
                                            walletObserver
                                        )
                                    }
                                }
                        } catch (e: JSONException) {
                            showErrorString(BaseConfirmPaymentController.ErrorCode.PAYMENT_FAILED.errorString)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * @param quoteId Quote ID, stored in the arguments when present
         * @param fromCheckoutCardList Whether the controller was opened from the checkout card list
         */
        fun newInstance(quoteId: Long?, fromCheckoutCardList: Boolean): PurchaseWalletOnlyController {
            // QUOTE_ID is left out when quoteId is null, so later reads get Bundle's default of 0.
            val bundle = Bundle()
            quoteId?.let {
                bundle.putLong("QUOTE_ID", it)
            }
            bundle.putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
            return PurchaseWalletOnlyController(bundle)
        }
    }

    private val clickListener = View.OnClickListener { view -> onPayClicked(view) }
    /**
     * Every createWallet observation here shares this observer, and it assumes each emitted
     * resource is non-null.
     */
    private val walletObserver = Observer<Resource<Wallet>> {
        onWalletResource(it!!)
    }
}
