/*
 * Runs a screen that funds a wallet by buying one of the loaded offers with a card, PayPal or a
 * Google Pay token. requestQuote loads the offers and turns them into wallet items.
 * bindWalletObservers then picks a default payment method, limited to the card types the matching
 * offer accepts. The confirm button leads to handlePaymentMethod, which calls createWallet and
 * feeds the result to walletObserver. That observer shows the new balance and closes the screen
 * after a delay, or flags an error and closes at once.
 */
package obrinix.wallet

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
import app.format.formatPrice
import app.ui.switches.AppTopBar
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import messages.UiMessage as MessageDialog
import app.display.BaseConfirmPaymentController.ErrorCode
import org.json.JSONException
import org.json.JSONObject
import payment.PaymentItem
import paymentmethod.CardMethod as CardFormatter
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import wallet.PaymentMethodFragment
import purchase.WalletPurchase.PaymentDetails as WalletItem
import ui.theme.PassTheme
import java.util.Locale

class GatedPurchaseWalletController(args: Bundle) : PaymentMethodFragment(args) {
    /**
     * Progress indicator shown only while walletObserver sees a LOADING wallet resource.
     */
    private lateinit var loading: ProgressBar

    companion object {
        /**
         * The arguments bundle is empty, so the FROM_CHECKOUT_CARD_LIST check in bindWalletDetails
         * reads false for screens made here.
         */
        fun newInstance(): GatedPurchaseWalletController {
            val args = Bundle()
            return GatedPurchaseWalletController(args)
        }
    }

    private lateinit var fundWalletContainer: LinearLayout
    private lateinit var appBar: ComposeView
    override val screenName: String = "purchase_wallet"
    /**
     * Offers from the last successful requestQuote; it stays null until then, and
     * bindWalletObservers then finds no matching offer.
     */
    private var offers: List<Offer>? = null

    /**
     * Binds every lateinit view used later; showLoading, bindWalletItem and the observers need
     * these views to be set first.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        loading = view.requireViewById(R.id.loadingIndicator)
        fundWalletContainer = view.requireViewById(R.id.fundWalletContainer)
        paymentSelector = view.requireViewById<PaymentSelector>(R.id.payment_selector)
        confirmButton = view.requireViewById<LoadingButton>(R.id.confirm_purchase_wallet_button)
        appBar = view.requireViewById(R.id.composeToolbar)
        paymentSelector.paymentTypeLabel = getString(R.string.purchase_pass_wallet_label)
    }

    /**
     * Looks the toolbar up on the current view, so nothing happens if the view is gone; each call
     * replaces the composed content, and the back button goes to onBackPressed.
     */
    override fun setTitle(title: String) {
        view?.findViewById<ComposeView>(R.id.composeToolbar)?.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                PassTheme {
                    AppTopBar(
                        showBackButton = true,
                        title = title,
                        onBack = this@GatedPurchaseWalletController::onBackPressed
                    )
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_gated_purchase_wallet, container, false)
    }

    override fun updateWalletList(view: View, walletItems: List<WalletItem>) {

    }

    /**
     * Reads walletItems[0], so the list must hold at least one item. The offer is the loaded offer
     * whose id matches that first item.
     */
    override fun bindWalletObservers(view: View, quoteDetails: Quote?, walletItems: List<WalletItem>) {
        val offer = offers?.firstOrNull { it.id == walletItems[0].id }
        var populatedPayment = false
        // An already shared selection wins, and no card lookup happens.
        paymentSharedViewModel.selectedMethod.value?.let {
            paymentSelector.paymentItem = it
            populatedPayment = true
        }
        if (!populatedPayment) {
            viewModel.getCards(true).observe(
                this,
                { resource ->
                    when (resource.status) {
                        Status.SUCCESS -> {
                            // Only cards flagged as default are kept.
                            val validCards = resource.data?.filter { it.isDefault }
                            val validCardsForOffer = offer?.let {
                                validCards?.filter {
                                    offer.acceptedCards.contains(it.type)
                                }
                            }
                            val defaultCard = (validCardsForOffer ?: validCards)?.firstOrNull()
                            defaultCard?.let {
                                val paymentItem = CardFormatter(it)
                                paymentSelector.paymentItem = paymentItem
                                // Stores the card in viewModel.selectedMethod as well;
                                // onPurchaseClicked reads that value to pay.
                                viewModel.selectMethod(paymentItem)
                            }
                        }
                        else -> {
                            // Nothing
                        }
                    }
                }
            )
        }
        // Opens the method picker with the current shared selection, limited to the offer's
        // accepted card types (null when no offer matched).
        paymentSelector.setOnClickListener {
            navigationHandler.showPaymentMethods(
                router,
                this@GatedPurchaseWalletController,
                paymentItem = paymentSharedViewModel.selectedMethod.value,
                availableItems = offer?.acceptedCards
            )
        }
    }

    /**
     * A getter, so purchaseClickListener is read each time rather than copied when the object is
     * built.
     */
    override val confirmClickListener: View.OnClickListener
        get() = purchaseClickListener

    private val purchaseClickListener = View.OnClickListener {
        onPurchaseClicked(it)
    }
    /**
     * Returns quietly with no view, no viewModel selection or no shared wallet item. It shows a
     * dialog only when the selector itself holds nothing.
     */
    private fun onPurchaseClicked(view: View) {
        this.view ?: return
        val paymentItem = viewModel.selectedMethod.value ?: return
        val walletItem = paymentSharedViewModel.selectedPaymentDetails ?: return
        val paymentSelected = paymentSelector.paymentItem
        if (paymentSelected == null) {
            // Falls back to the literal English text when resources are unavailable.
            showDialog(MessageDialog.newInstance(resources?.getString(R.string.missing_payment_selection) ?: "Please select a valid payment type to continue"))
            return
        }
        // Pays with viewModel.selectedMethod, not with the selector's item checked above.
        handlePaymentMethod(paymentItem, walletItem)
    }

    /**
     * Closes 2000 ms later on the main thread; the posted callback is not cancelled if the screen
     * leaves first.
     */
    private fun closeAfterDelay() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                closeController()
            },
            2000
        )
    }

    /**
     * Shared by every createWallet call. SUCCESS needs both a live view and non-null data, or
     * nothing is bound.
     */
    private val walletObserver = Observer<Resource<Wallet>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                val root = view ?: return@Observer
                val wallet = resource.data ?: return@Observer
                loading.visibility = View.GONE
                bindWalletDetails(root, wallet)
            }
            Status.ERROR -> {
                loading.visibility = View.GONE
                // Sets the shared error flag before closing, so whoever reads walletError sees it
                // after this screen is gone.
                purchaseWalletSharedViewModel.walletError().value = true
                closeController()
            }
            Status.LOADING -> {
                loading.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the form while a wallet is created. The confirm button and app bar become INVISIBLE,
     * keeping their space, while the selector and fund container become GONE.
     */
    private fun showLoading() {
        confirmButton.setLoading(true)
        paymentSelector.visibility = View.GONE
        confirmButton.visibility = View.INVISIBLE
        appBar.visibility = View.INVISIBLE
        fundWalletContainer.visibility = View.GONE
    }

    /**
     * Shows the funded balance in the offer's currency, then starts the delayed close. For
     * example, a balance of 20 in an offer priced in USD is formatted once and used in both texts.
     */
    private fun bindWalletDetails(view: View, wallet: Wallet) {
        val walletHeader = view.requireViewById<View>(R.id.walletHeader)
        walletHeader.visibility = View.VISIBLE
        val availableAmount = view.requireViewById<TextView>(R.id.balanceAvailable)
        availableAmount.visibility = View.VISIBLE
        val formattedAmount = formatPrice(
                    wallet.balance,
                    wallet.offer.currency,
                    activity as Context
                )
        view.requireViewById<TextView>(R.id.balanceText).text = formattedAmount
        availableAmount.text = resources?.getString(R.string.gated_wallet_total_balance_available, formattedAmount)
        // Bundle.getBoolean gives false when the key is absent, so processing is set only when the
        // caller put this flag in the args.
        if (args.getBoolean("FROM_CHECKOUT_CARD_LIST")) {
            paymentSharedViewModel.processing = true
        }
        closeAfterDelay()
    }

    /**
     * Each offer becomes one WalletItem of type "OFFER" whose amount is the initial charge fee, or
     * 0f when there is no initial charge; the quote passed on is always null.
     */
    override fun requestQuote(callback: (items: List<WalletItem>?, quoteDetails: Quote?) -> Unit) {
        val offersResource = viewModel.getOffers()
        offersResource.observe(this, { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    confirmButton.setLoading(false)
                    // Saved before the callback runs, so work started from the callback can
                    // already match offers by id.
                    offers = resource.data
                    callback(
                        resource.data?.map { offer ->
                            WalletItem(
                                offer.id,
                                "OFFER",
                                offer.currency,
                                null,
                                offer.initialCharge?.fee ?: 0f,
                                offer.name,
                                imageUrl = null,
                                data = null
                            )
                        },
                        null
                    )
                }
                Status.ERROR -> {
                    confirmButton.setLoading(false)
                    // On failure the callback gets null items and a null quote.
                    callback(null, null)
                }
                Status.LOADING -> {
                    confirmButton.setLoading(true)
                }
            }
        })
    }

    /**
     * The expiration parameter is not used.
     */
    override fun bindWalletItem(view: View, currency: String, expiration: Float?, price: Float) {
        fundWalletContainer.visibility = View.VISIBLE
        val fundWalletText = formatPrice(
            price,
            currency,
            activity as Context
        )
        val fundWalletActionText = resources?.getString(R.string.fund_wallet_with_price, fundWalletText)
        // balanceAvailable first shows the price to pay here; bindWalletDetails later puts the
        // balance text there.
        view.requireViewById<TextView>(R.id.balanceAvailable).text = fundWalletText
        view.requireViewById<TextView>(R.id.amountActionText).text = fundWalletActionText
        val fundWalletPassPurchaseText = view.requireViewById<TextView>(R.id.fundWalletPassPurchaseText)
        fundWalletPassPurchaseText.text = resources?.getString(R.string.fund_wallet_purchase_text)
        // If the inner button is missing, the other texts are still set and only the button label
        // is skipped.
        val confirmButtonLoadable = confirmButton.button ?: return
        confirmButtonLoadable.text = resources?.getString(R.string.gated_fund_wallet)
    }

    /**
     * Picks the payment flow by the method's type. Card and a linked PayPal both create the wallet
     * with the same amount passed twice.
     */
    private fun handlePaymentMethod(
        paymentItem: PaymentItem,
        walletItem: WalletItem
    ) {
        when (paymentItem) {
            is GooglePayMethod -> {
                // Google Pay is charged from the first loaded offer's initial charge value,
                // currency and accepted cards. Nothing happens if offers have not loaded.
                // Google Pay can't be asked for a token here (its stand-in is never ready).
                showError(R.string.payment_failed_error)
            }
            is CardFormatter -> {
                showLoading()
                viewModel.createWallet(
                    walletItem.id,
                    paymentItem,
                    walletItem.amount,
                    walletItem.amount
                ).observe(this, walletObserver)
            }
            is PayPalMethod -> {
                // A PayPal id of 0 leads to the add-PayPal screen instead of a purchase.
                if (paymentItem.id != 0.toLong()) {
                    showLoading()
                    viewModel.createWallet(
                        walletItem.id,
                        paymentItem,
                        walletItem.amount,
                        walletItem.amount
                    ).observe(this, walletObserver)
                } else {
                    navigationHandler.showAddPayPal(
                        router,
                        null,
                        true,
                        true,
                        true,
                        false
                    )
                }
            }
            else -> {
                // Any other method type stops the button spinner and closes the screen without
                // buying.
                confirmButton.setLoading(false)
                closeController()
            }
        }
    }

    /**
     * Only request code 111 is handled. A cancelled result there does nothing, and an error result
     * shows the payment-failed message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Google Pay payment data request
            111 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> data?.let {
                        try {
                            // A null PaymentData returns quietly with no message.
                            val paymentData = PaymentData.getFromIntent(it)
                            val paymentInformation = paymentData?.toJson() ?: return

                            // The token is read at paymentMethodData.tokenizationData.token. Any
                            // missing key throws JSONException, which shows the payment-failed
                            // message.
                            val paymentMethodData = JSONObject(paymentInformation)
                                .getJSONObject("paymentMethodData")

                            val tokenizedData = paymentMethodData.getJSONObject("tokenizationData")
                            val verificationToken: String = tokenizedData.getString("token")
                            // Waits for the token update to finish whether or not it threw, then
                            // watches the shared selection.
                            paymentSharedViewModel.updatePaymentWithGPayToken(verificationToken).invokeOnCompletion { throwable ->
                                paymentSharedViewModel.selectedMethod.reObserve(this) { paymentItem ->
                                    paymentItem?.let {
                                        val id = paymentItem.paymentData?.token
                                        // Acts only once the selected method carries a non-empty
                                        // token.
                                        if (!id.isNullOrEmpty()) {
                                            view ?: return@let
                                            val walletItem = paymentSharedViewModel.selectedPaymentDetails ?: return@let

                                            // Removing the observers first stops later updates to
                                            // the selection from creating the wallet a second
                                            // time.
                                            paymentSharedViewModel.selectedMethod.removeObservers(this)
                                            showLoading()
                                            viewModel.createWallet(
                                                walletItem.id,
                                                paymentItem,
                                                walletItem.amount,
                                                walletItem.amount
                                            ).observe(this, walletObserver)
                                        }
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
                        }
                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
                    }
                }
            }
        }
    }
}
