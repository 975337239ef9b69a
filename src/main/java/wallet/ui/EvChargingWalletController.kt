/*
 * Shows a wallet top-up screen: it loads offers, turns each into a payment-details item,
 * preselects a payment method and creates a wallet when the user pays. `requestQuote` caches the
 * offers in `offers`, and `bindWalletObservers` later reads that cache to limit cards to the types
 * the matching offer accepts. Card and saved PayPal payments call `createWallet` directly, while a
 * Google Pay result arrives through `onActivityResult` and is first turned into a token. All three
 * paths feed the same `walletObserver`, which either shows the new balance and closes the screen
 * after a delay, or flags an error and closes at once.
 */
package wallet.ui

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
import androidx.lifecycle.Observer
import app.format.formatRoundedPrice
import app.ui.switches.AppTopBar
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import messages.UiMessage as ErrorDialog
import app.display.BaseConfirmPaymentController.ErrorCode
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import org.json.JSONException
import org.json.JSONObject
import payment.PaymentItem
import paymentmethod.CardMethod as CardFormatter
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import purchase.WalletPurchase.PaymentDetails as WalletItem
import ui.theme.PassTheme
import wallet.PaymentMethodFragment

/**
 * Fills the base payment-method screen's hooks (quote request, item binding, observers, title)
 * with wallet-specific views and payment handling.
 */
class EvChargingWalletController(args: Bundle) : PaymentMethodFragment(args) {

    override val screenName: String = "purchase_wallet"

    companion object {
        fun create(): EvChargingWalletController = EvChargingWalletController(Bundle())
    }

    private lateinit var loading: ProgressBar
    private lateinit var appBar: ComposeView
    private lateinit var fundWalletContainer: LinearLayout
    /**
     * Null until the offers request succeeds; `bindWalletObservers` looks up the chosen offer here
     * by id, so a lookup before success finds nothing.
     */
    private var offers: List<Offer>? = null

    override val confirmClickListener: View.OnClickListener
        get() = paymentClickListener

    private val paymentClickListener = View.OnClickListener { onPayClicked() }

    /**
     * The quote passed to the callback is always null; only the wallet items carry data, and an
     * error reports both as null.
     */
    override fun requestQuote(callback: (walletItems: List<WalletItem>?, quote: Quote?) -> Unit) {
        viewModel.getOffers().observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    confirmButton.setLoading(false)
                    offers = it.data
                    // Each offer becomes an item typed "OFFER" whose amount is the offer's initial
                    // charge fee, or 0f when there is none; an offer without an initial charge
                    // therefore yields an item with amount 0.0.
                    val walletItems = it.data?.map { offer ->
                        WalletItem(
                            offer.id,
                            "OFFER",
                            offer.currency,
                            null,
                            offer.initialCharge?.fee ?: 0f,
                            offer.name,
                            null,
                            null
                        )
                    }

                    callback(walletItems, null)
                }

                Status.ERROR -> {
                    confirmButton.setLoading(false)
                    callback(null, null)
                }

                // Loading only puts the confirm button into its busy state; the rest of the screen
                // stays as it is.
                Status.LOADING -> {
                    confirmButton.setLoading(true)

                }
            }
        }
    }

    override fun updateWalletList(view: View, walletItems: List<WalletItem>) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_gated_purchase_wallet, container, false)
    }

    /**
     * `requireViewById` throws if an id is absent from the inflated layout. These lateinit fields
     * must be set here before any binding, click or observer code touches them.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        loading = view.requireViewById(R.id.loadingIndicator)
        fundWalletContainer = view.requireViewById(R.id.fundWalletContainer)
        paymentSelector = view.requireViewById(R.id.payment_selector)
        confirmButton = view.requireViewById(R.id.confirm_purchase_wallet_button)
        appBar = view.requireViewById(R.id.composeToolbar)

        paymentSelector.paymentTypeLabel = getString(R.string.purchase_pass_wallet_label)
    }

    /**
     * The minimum top-up, formatted in the given currency, is shown both as the balance text and
     * inside the "fund your wallet" sentence.
     */
    override fun bindWalletItem(
        view: View,
        currency: String,
        initialCharge: Float?,
        minTopUp: Float
    ) {
        fundWalletContainer.visibility = View.VISIBLE
        val price = formatRoundedPrice(minTopUp, currency, activity as Context)
        val fundPlaceholder = resources?.getString(R.string.fund_your_wallet_text, price)

        view.requireViewById<TextView>(R.id.balanceAvailable).apply {
            text = price
        }

        view.requireViewById<TextView>(R.id.amountActionText).apply {
            text = fundPlaceholder
        }

        view.requireViewById<TextView>(R.id.fundWalletPassPurchaseText).apply {
            text = resources?.getString(R.string.no_parking_desckription)
        }


        confirmButton.button?.apply {
            text = resources?.getString(R.string.top_up_description)
        } ?: return
    }

    /**
     * Uses the nullable `findViewById`, so nothing happens when the view is already gone. The
     * composition is disposed when the toolbar leaves the window, and its back button calls
     * `onBackPressed`.
     */
    override fun setTitle(title: String) {
        view?.findViewById<ComposeView>(R.id.composeToolbar)?.apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                PassTheme {
                    AppTopBar(
                        showBackButton = true,
                        title = title,
                        onBack = ::onBackPressed
                    )
                }
            }
        }
    }


    /**
     * Expects at least one wallet item, since the first one's id selects the offer.
     */
    override fun bindWalletObservers(view: View, quote: Quote?, walletItems: List<WalletItem>) {
        val offer = offers?.firstOrNull { it.id == walletItems[0].id }
        // A method already chosen in the shared view model wins; otherwise the user's default
        // cards are fetched to pick one.
        val selectedItem = paymentSharedViewModel.selectedMethod.value
        if (selectedItem != null) {
            paymentSelector.paymentItem = selectedItem
        } else {
            viewModel.getCards(true).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        // Only cards flagged default are kept, then narrowed to the offer's
                        // accepted card types. For example, with a default card of a type the
                        // offer does not list, the list becomes empty and nothing is preselected.
                        // If no offer matched, the type filter is skipped.
                        var cards = it.data?.filter { it.isDefault == true }
                        if (offer != null && cards != null) {
                            cards = cards.filter { card -> offer.acceptedCards.contains(card.type) }
                        }
                        cards?.firstOrNull()?.let {
                            CardFormatter(it).apply {
                                paymentSelector.paymentItem = this
                                // The card is set on the selector and also recorded as the view
                                // model's selected method, which `onPayClicked` later requires.
                                viewModel.selectMethod(this)
                            }
                        }
                    }

                    else -> {}
                }
            }
        }

        paymentSelector.setOnClickListener {
            val offer = offer
            openPaymentMethodSheet(offer, it)
        }
    }

    /**
     * When no offer was found, `paymentMethods` is null; `it` is not used.
     */
    private fun openPaymentMethodSheet(offer: Offer?, it: View) {
        navigationHandler.showPaymentSheet(
            router, this,
            selectedItem = paymentSharedViewModel.selectedMethod.value,
            paymentMethods = offer?.acceptedCards
        )
    }

    /**
     * Each missing precondition (no view, no selected method in the view model, no selected
     * payment details) ends the click silently. Only a selector without an item shows an error
     * dialog.
     */
    private fun onPayClicked() {
        val v: View = view ?: return
        val selectedPaymentMethod = viewModel.selectedMethod.value ?: return
        val selectedWalletItem = paymentSharedViewModel.selectedPaymentDetails ?: return

        if (paymentSelector.paymentItem == null) {
            val message = resources?.getString(R.string.missing_payment_selection)
                ?: "Please select a valid payment type to continue"
            showErrorDialog(ErrorDialog.newInstance(message))
            return
        }

        processPayment(v, selectedPaymentMethod, selectedWalletItem)
    }

    /**
     * The wallet item's amount is passed for both amount arguments of `createWallet`.
     */
    private fun processPayment(
        view: View,
        selectedPaymentMethod: PaymentItem,
        walletItem: WalletItem
    ) {

        when(selectedPaymentMethod) {
            is CardFormatter -> {
                showLoadingState()
                viewModel.createWallet(
                    walletItem.id,
                    selectedPaymentMethod,
                    walletItem.amount,
                    walletItem.amount
                ).observe(this, walletObserver);
            }
            is GooglePayMethod -> {
                // Google Pay can't be asked for a token here (its stand-in is never ready).
                showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
            }

            is PayPalMethod -> {
                // A PayPal method with id 0 does not create a wallet here; the user is sent on
                // through the navigation handler instead.
                if (selectedPaymentMethod.id != 0L) {
                    showLoadingState()
                    viewModel.createWallet(
                        walletItem.id,
                        selectedPaymentMethod,
                        walletItem.amount,
                        walletItem.amount
                    ).observe(this, walletObserver)
                } else {
                    navigationHandler.navigate(router, null, true, true, false, true)
                }
            }

            else -> {
                confirmButton.setLoading(false)
                closeController()
            }
        }
    }

    /**
     * Hides the selector, confirm button, toolbar and funding section while the wallet request
     * runs. The error path closes the screen rather than restoring them.
     */
    private fun showLoadingState() {
        confirmButton.setLoading(true)
        paymentSelector.visibility = View.GONE
        confirmButton.visibility = View.INVISIBLE
        appBar.visibility = View.INVISIBLE
        fundWalletContainer.visibility = View.GONE
    }

    /**
     * Waits 2000 ms on the main thread before closing, so the new balance stays visible briefly.
     */
    private fun popControllerAfterDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            closeController()
        }, 2000)
    }

    /**
     * Shared by every `createWallet` call. An error sets the shared wallet-error flag before
     * closing, and a success is ignored when the view or data is missing.
     */
    private val walletObserver = Observer<Resource<Wallet>> {
        when (it.status) {
            Status.LOADING -> {
                loading.visibility = View.VISIBLE
            }

            Status.ERROR -> {
                loading.visibility = View.GONE
                purchaseWalletSharedViewModel.walletError().value = true
                closeController()
            }

            Status.SUCCESS -> {
                val v: View = view ?: return@Observer
                val wallet: Wallet = it.data ?: return@Observer
                loading.visibility = View.GONE
                bindWalletView(v, wallet)
            }
        }
    }

    /**
     * Only request code 111 is handled. A cancelled result does nothing, and a Google Pay error
     * shows the payment-failed message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            111 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.let { intent ->
                            PaymentData.getFromIntent(intent)?.let { paymentData ->
                                val paymentDataJson =
                                    paymentData.toJson() ?: return@let
                                // Reads `paymentMethodData.tokenizationData.token` from the result
                                // JSON; a missing key throws `JSONException` and shows the
                                // payment-failed message.
                                try {
                                    val paymentPayload = JSONObject(paymentDataJson)
                                    val payload: JSONObject = paymentPayload.getJSONObject("paymentMethodData")
                                        .getJSONObject("tokenizationData")

                                    val googlePayToken = payload.getString("token")
                                    // Waits for the token update to finish, then observes the
                                    // selected method until one carries a non-empty token.
                                    paymentSharedViewModel.updatePaymentWithGPayToken(googlePayToken).invokeOnCompletion {
                                        paymentSharedViewModel.selectedMethod.reObserve(this) {
                                            if (it != null &&
                                                !it.paymentData?.token.isNullOrEmpty()) {
                                                val v = view
                                                val card = paymentSharedViewModel.selectedPaymentDetails
                                                if (v != null && card != null) {
                                                    // Observers are removed before the wallet is
                                                    // created, so later emissions of the selected method
                                                    // cannot start a second wallet request.
                                                    paymentSharedViewModel.selectedMethod.removeObservers(this)
                                                    showLoadingState()
                                                    // The wallet is created from the shared payment
                                                    // details' id and amount, paired with the
                                                    // token-bearing method.
                                                    viewModel.createWallet(card.id, it, card.amount, card.amount)
                                                        .observe(this, walletObserver);
                                                }
                                            }
                                        }
                                    }

                                } catch (e: JSONException) {
                                    showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
                                }
                            }
                        }
                    }

                    Activity.RESULT_CANCELED -> {
                        // The user cancelled the payment attempt
                    }

                    AutoResolveHelper.RESULT_ERROR -> {
                        showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
                    }

                    else -> {
                        // Do nothing.
                    }
                }
            }
        }
    }

    /**
     * Reveals the wallet header and balance, then writes the formatted balance into both the
     * balance text and the "session left" sentence.
     */
    private fun bindWalletView(view: View, wallet: Wallet) {
        view.requireViewById<View>(R.id.walletHeader).apply {
            visibility = View.VISIBLE
        }


        view.requireViewById<TextView>(R.id.balanceAvailable).apply {
            visibility = View.VISIBLE
        }

        val balance = formatRoundedPrice(wallet.balance, wallet.offer.currency, activity as Context)
        view.requireViewById<TextView>(R.id.balanceText).apply {
            text = balance
        }

        view.requireViewById<TextView>(R.id.balanceAvailable).apply {
            text = resources?.getString(R.string.session_left, balance)
        }
        // When the screen was opened with `FROM_CHECKOUT_CARD_LIST`, the shared payment view model
        // is marked as processing before closing.
        if (args.getBoolean("FROM_CHECKOUT_CARD_LIST")) {
            paymentSharedViewModel.processing = true
        }
        // Every successful wallet creation ends with the screen closing after the delay.
        popControllerAfterDelay()
    }
}
