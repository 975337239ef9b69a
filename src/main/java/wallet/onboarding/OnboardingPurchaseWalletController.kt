/*
 * Drives the wallet-onboarding purchase screen. It loads the offers, picks a default payment
 * method, lets the user change the top-up amount and creates a wallet when confirm is pressed.
 * onRequestQuote stores the offers and passes WalletItems to the base-class callback, and
 * bindWalletObservers and bindWalletAmount look offers up in that list by id. A confirm click goes
 * through onPaymentSelectorClicked to handlePaymentSelection, which creates the wallet directly or
 * starts Google Pay, whose result returns in onActivityResult. All three createWallet calls feed
 * walletResourceObserver, and paymentSharedViewModel holds the shared selected method, payment
 * details and charge options.
 */
package wallet.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Observer
import app.display.BaseConfirmPaymentController.ErrorCode
import app.error.AppError
import app.format.formatRoundedPrice
import app.navigation.NavigationEventHandler
import app.payment.CardFormatter
import app.payment.GooglePayMethod
import app.payment.PayPalMethod
import app.payment.PaymentItem
import app.picker.reloadAmountPickerSheet
import app.ui.switches.AppToolbar
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.databinding.ViewNewWalletOnboardingBinding
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.utils.viewBinding
import org.json.JSONException
import org.json.JSONObject
import ui.theme.PassTheme
import wallet.PaymentMethodFragment
import wallet.WalletItemHost.WalletItem
import java.util.Locale

/**
 * Builds on PaymentMethodFragment, overriding its quote, pager, binding and toolbar hooks for the
 * onboarding flow.
 */
class OnboardingPurchaseWalletController: PaymentMethodFragment() {

    /**
     * Binding over the inflated layout, used for the fee view, summary header, loading button and
     * info text.
     */
    val viewNewWalletOnboardingBinding by viewBinding(ViewNewWalletOnboardingBinding::bind)

    /**
     * Not assigned in this class; it must be set before finishOnboarding or a selector click runs,
     * or access throws UninitializedPropertyAccessException.
     */
    lateinit var onBoardingNavigationEventHandler: NavigationEventHandler
    /**
     * Returned by analyticsEventName as the screen name for analytics.
     */
    private var screenName = "select_wallet_onboarding"
    /**
     * Stays null until the first successful offer load, so bindWalletAmount returns early and the
     * Google Pay branch does nothing before then.
     */
    private var offers: List<Offer>? = null
    /**
     * Assigned in onViewCreated, together with the two views below; walletResourceObserver and
     * showLoadingState read them, so both need the view to exist first.
     */
    private lateinit var loading: ProgressBar
    private lateinit var fundWalletContainer: LinearLayout
    private lateinit var appBar: ComposeView

    override val analyticsEventName: String
        get() = screenName

    /**
     * Handed to the base class through getConfirmClickListener, so the confirm button starts the
     * purchase path.
     */
    private val paymentSelectorClickListener = View.OnClickListener {
        onPaymentSelectorClicked()
    }

    override fun getConfirmClickListener(): View.OnClickListener {
        return paymentSelectorClickListener
    }

    /**
     * Shared observer for every createWallet result, whether it comes from a card, PayPal or a
     * Google Pay token.
     */
    private val walletResourceObserver = Observer<Resource<Wallet>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                val view = view
                val wallet = resource.data
                // If the view has gone or the wallet data is null, nothing changes and the spinner
                // stays as it was.
                if (view != null && wallet != null) {
                    loading.visibility = View.GONE
                    showWalletBalance(view, wallet)
                }
            }
            Status.ERROR -> {
                loading.visibility = View.GONE

                // Raises the failure flag on the shared view model before the base class reacts
                // through onPaymentFailed.
                purchaseWalletSharedViewModel.walletPurchaseFailed.value = true
                onPaymentFailed()
            }
            Status.LOADING -> {
                loading.visibility = View.VISIBLE
            }
            else -> {

            }
        }
    }

    /**
     * Hides the whole form while the wallet is created. The confirm button and app bar become
     * INVISIBLE and keep their layout space, while the rest are GONE.
     */
    private fun showLoadingState() {
        confirmButton.setLoading(true)
        paymentSelector.visibility = View.GONE
        confirmButton.visibility = View.INVISIBLE
        appBar.visibility = View.INVISIBLE
        fundWalletContainer.visibility = View.GONE
        viewNewWalletOnboardingBinding.summaryHeader.root.visibility = View.GONE
        viewNewWalletOnboardingBinding.walletInfoText.visibility = View.GONE
    }

    private fun showWalletBalance(view: View, wallet: Wallet) {
        val balanceContainer = view.findViewById<View>(R.id.balanceContainer)
        balanceContainer.visibility = View.VISIBLE
        val balance: TextView = view.findViewById(R.id.balance)
        balance.visibility = View.VISIBLE
        // The wallet balance is formatted in the offer's currency and written to both the value
        // field and the sentence text.
        val balanceValue = wallet.balance
        val purchaseValue = formatRoundedPrice(
            balanceValue,
            wallet.offer.currency,
            activity as Context
        )
        view.findViewById<TextView>(R.id.balanceValue).text = purchaseValue
        balance.text = resources?.getString(R.string.on_boarding_wallet_balance, purchaseValue)
        // When the screen was opened from the checkout card list, the shared payment state is set
        // to processing.
        if (args.getBoolean("FROM_CHECKOUT_CARD_LIST")) {
            paymentSharedViewModel.setProcessing(true)
        }

        // Leave the onboarding once the new balance has been shown for a moment
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main looper 2000 ms after the balance is shown.
            finishOnboarding()
        }, 2000)
    }

    /**
     * Routing after creation is left entirely to the navigation handler, which receives this
     * controller's router.
     */
    private fun finishOnboarding() {
        onBoardingNavigationEventHandler.onWalletCreated(router)
    }

    override fun onRequestQuote(callback: (List<WalletItem>?, Quote?) -> Unit) {
        // Observed with this controller as the lifecycle owner, so every new emission calls
        // callback again.
        viewModel.offers.observe(this) { offers ->
            when (offers.status) {
                Status.SUCCESS -> {
                    showWalletInfoSection()
                    viewNewWalletOnboardingBinding.loadingButton.setLoading(false)
                    // Stored before the callback runs, because bindWalletObservers and
                    // bindWalletAmount read this list by offer id.
                    this.offers = offers.data
                    // Each offer becomes a WalletItem of type "OFFER" whose charge is
                    // initialCharge.fee. Null data gives a null list.
                    callback(offers.data?.map {offer ->
                        WalletItem(
                            offer.id,
                            "OFFER",
                            offer.currency,
                            null,
                            offer.initialCharge.fee,
                            offer.name,
                            null,
                            null
                        )
                    }, null) }
                Status.ERROR -> {
                    viewNewWalletOnboardingBinding.loadingButton.setLoading(false)
                    // An error reports neither items nor a quote.
                    callback(null, null)
                }
                Status.LOADING -> viewNewWalletOnboardingBinding.loadingButton.setLoading(true)
                else -> {}
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 111 is handled; any other code passes through the base class alone.
        when (requestCode) {
            // Result of the Google Pay payment data request
            111 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A null result intent is ignored without any message.
                        data?.let { intent ->
                            try {
                                // Reads the path paymentMethodData.tokenizationData.token from the
                                // returned JSON. A missing key throws JSONException and shows the
                                // payment-failed error.
                                val paymentData = PaymentData.getFromIntent(intent)
                                paymentData?.toJson()?.let { token ->
                                    val paymentDataJson = JSONObject(token)
                                    val paymentMethodData =
                                        paymentDataJson.getJSONObject("paymentMethodData")
                                    val tokenizationData =
                                        paymentMethodData.getJSONObject("tokenizationData")
                                    val paymentToken = tokenizationData.getString("token")
                                    // The next steps wait for the token-update job to complete
                                    // before reading the selected method again.
                                    paymentSharedViewModel.updatePaymentWithGPayToken(paymentToken)
                                        .invokeOnCompletion {
                                            // Waits for a selected item that carries a non-empty
                                            // payment token. Items without one are skipped until a
                                            // later emission.
                                            paymentSharedViewModel.selectedMethod.reObserve(
                                                this
                                            ) { paymentItem ->
                                                if (paymentItem != null && !paymentItem.paymentInfo.paymentToken.isNullOrEmpty()) {
                                                    view?.let { view ->
                                                        val paymentDetails =
                                                            paymentSharedViewModel.selectedPaymentDetails
                                                        if (paymentDetails != null) {
                                                            // Observers are removed first so that later
                                                            // emissions of the selected method cannot create a
                                                            // second wallet.
                                                            paymentSharedViewModel.selectedMethod.removeObservers(
                                                                this
                                                            )
                                                            showLoadingState()
                                                            // A charge-option value picked in the amount sheet
                                                            // overrides the item's default charge.
                                                            viewModel.createWallet(
                                                                paymentDetails.id,
                                                                paymentItem,
                                                                paymentDetails.charge,
                                                                paymentSharedViewModel.getChargeOptions()?.value
                                                                    ?: paymentDetails.charge
                                                            )
                                                                .observe(
                                                                    this,
                                                                    walletResourceObserver
                                                                )
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                }
                            } catch (e: JSONException) {
                                showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
                            }
                        }
                    }
                    // A cancelled Google Pay sheet leaves the screen unchanged so the user can try
                    // again.
                    Activity.RESULT_CANCELED -> {

                    }
                    // A Google Pay failure shows the same error text as malformed payment JSON.
                    AutoResolveHelper.RESULT_ERROR -> {
                        showErrorString(ErrorCode.PAYMENT_FAILED.errorString)
                    }
                }
            }
        }
    }

    /**
     * The passed title is used only when activity is null; otherwise the onboarding string is
     * shown.
     */
    override fun setComposeToolbar(title: String) {
        view?.findViewById<ComposeView>(R.id.appBar)?.let {
            // Disposes the composition when the view tree's lifecycle is destroyed, so the content
            // does not outlive the view.
            it.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            it.setContent {
                PassTheme {
                    AppToolbar(
                        modifier = Modifier,
                        title = activity?.getString(R.string.onboarding_setup_your_wallet)
                            ?: title,
                        showMenuButton = true,
                        onBackPressed = ::onBackPressed
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Cached here because the observers and showLoadingState toggle these views without
        // looking them up again.
        loading = view.findViewById(R.id.loadingIndicator)
        fundWalletContainer = view.findViewById(R.id.fundWalletContainer)
        // Gives the base class the layout's confirm button to manage.
        confirmButtonHolder(view.findViewById(R.id.confirm_button))
        appBar = view.findViewById(R.id.appBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false, so the caller is responsible for attaching the returned view.
        return inflater.inflate(R.layout.controller_onboarding_wallet, container, false)
    }

    override fun setupWalletPager(view: View, items: List<WalletItem>) {
        super.setupWalletPager(view, items)
        // Does nothing if the base class created no adapter.
        pagerAdapter?.setOnboardingMode(true)
    }

    override fun bindWalletObservers(view: View, quote: Quote?, walletItems: List<WalletItem>) {
        // Expects walletItems to be non-empty and matches only its first item. offer is null if
        // offers have not loaded or the ids differ.
        val offer = offers?.firstOrNull { it.id == walletItems[0].id }
        var isOfferInitialised = false
        // An already selected method is kept, and no card fetch happens.
        paymentSharedViewModel.selectedMethod.value?.let { paymentItem ->
            paymentSelector.setPaymentItem(paymentItem)
            isOfferInitialised = true
        }
        if (!isOfferInitialised) {
            // With no selection yet, the cards are fetched and a default is chosen from them.
            viewModel.getCards(true)
                .observe(this) { result: Resource<List<Card>> ->
                    if (result.status == Status.SUCCESS) {
                        var selectedCard: ArrayList<Card>? = null
                        result.data?.let {
                            selectedCard = ArrayList()
                            for (card in it) {
                                val lastUsedCard = viewModel.lastUsedCard
                                // With no recorded last-used card, every card stays a candidate.
                                // With one recorded, for example id 42, only the card whose id
                                // equals 42 stays.
                                if (lastUsedCard == null || card.id == lastUsedCard.toLong()) {
                                    selectedCard?.add(card)
                                }
                            }
                        }

                        if (offer != null) {
                            // The candidates are then narrowed to card types listed in
                            // offer.paymentMethods. An unknown offer skips this filter.
                            selectedCard = selectedCard?.let { list ->
                                ArrayList<Card>().apply {
                                    list.forEach { card ->
                                        val type = card.type
                                        if (offer.paymentMethods.contains(type)) {
                                            add(card)
                                        }
                                    }
                                }
                            }
                        }

                        // The first remaining card becomes both the shown item and the view
                        // model's selection. An empty list leaves nothing selected.
                        selectedCard?.let { cards ->
                            cards.firstOrNull()?.let { card ->
                                val cardFormatter = CardFormatter(card)
                                paymentSelector.setPaymentItem(cardFormatter)
                                viewModel.selectMethod(cardFormatter)
                            }
                        }
                        // The fee view is refreshed only after a successful card load.
                        updateFeeView(view)
                    }
                }
        }
        paymentSelector.setOnClickListener {
            // Opens method selection with the current item and the offer's allowed methods, which
            // are null when no offer matched.
            onBoardingNavigationEventHandler.showPaymentMethodSelection(
                router,
                this,
                paymentSharedViewModel.selectedMethod.value,
                offer?.paymentMethods
            )
        }
    }

    override fun setMinAndMaxCharges(view: View, currency: String, minCharge: Float?, maxCharge: Float) {
    }

    fun updateFeeView(view: View) {
        // With no payment details, the charge is 0 and the currency empty. A charge of 25 shows
        // funds 0, balance 25 and a total of 25.
        val paymentDetails = paymentSharedViewModel.selectedPaymentDetails
        val charge = paymentDetails?.charge ?: 0f
        val currency = paymentDetails?.currencyCode ?: ""
        val lineItems = listOf(
            LineItem(FeeView.LineItemType.WALLET_FUNDS_ONBOARDING.toString(), 0f),
            LineItem(FeeView.LineItemType.WALLET_BALANCE_ONBOARDING.toString(), charge)
        )
        viewNewWalletOnboardingBinding.feeView.showLineItems(currency, lineItems, charge)
    }

    override fun bindWalletAmount(currentView: View, walletItems: List<WalletItem>) {
        // Returns without binding anything when the offers are not loaded or no offer matches the
        // first item's id.
        val offer = offers?.firstOrNull { it.id == walletItems[0].id } ?: return
        with(viewNewWalletOnboardingBinding.summaryHeader.amount) {
            // Shows the picked charge-option value if there is one, else the offer's initial
            // charge value.
            text = formatRoundedPrice(
                paymentSharedViewModel.getChargeOptions()?.value ?: offer.initialCharge.value,
                offer.currency,
                currentView.context
            )
        }
        viewNewWalletOnboardingBinding.summaryHeader.editAmount.setOnClickListener { view ->
            showAmountPicker(offer, currentView, view)
        }
    }

    private fun showAmountPicker(offer: Offer, currentView: View, view: View) {
        // The first lambda handles a pick and the trailing block configures the sheet before it is
        // shown.
        reloadAmountPickerSheet(view.context, { index ->
            val chargeOptions: ChargeOptions = offer.chargeOptions[index]
            viewNewWalletOnboardingBinding.summaryHeader.amount.text = formatRoundedPrice(
                chargeOptions.value,
                offer.currency,
                view.context
            )
            paymentSharedViewModel.setChargeOptions(chargeOptions)
            updateFeeView(currentView)
        }) {
            val offerChargeOptions = offer.offerChargeOptions
            setOptions(offerChargeOptions)
            // Preselects the option whose amount equals the current charge. It gives -1 when no
            // option matches.
            val index = offerChargeOptions.indexOfFirst { chargeOption ->
                chargeOption.amount == (paymentSharedViewModel.getChargeOptions()?.value
                    ?: offer.initialCharge.value)
            }
            setSelectedIndex(index)
        }.show()
    }

    private fun onPaymentSelectorClicked() {
        val view = view
        // All three values must be present; if any is null, the click does nothing and gives no
        // feedback.
        val paymentItem = viewModel.getSelectedMethod().value
        val paymentDetails = paymentSharedViewModel.selectedPaymentDetails
        if (view != null && paymentItem != null && paymentDetails != null) {

            // With no item on the selector, an error is shown instead of continuing.
            if (paymentSelector.getPaymentItem() == null) {
                val message = resources?.getString(R.string.invalid_payment_message)
                    ?: "Please select a valid payment type to continue"
                showError(AppError.fromMessage(message))
                return
            }

            handlePaymentSelection(
                view,
                paymentItem,
                paymentDetails
            )
        }
    }

    private fun handlePaymentSelection(
        view: View,
        paymentItem: PaymentItem,
        paymentDetails: WalletItem
    ) {
        // The branch depends on the runtime type of the payment item.
        when(paymentItem) {
            is GooglePayMethod -> {
                // Google Pay charges the first offer's initialCharge.value, and wallet creation
                // continues in onActivityResult.
                offers?.firstOrNull()?.let { offer ->
                    val acceptedCards = offer.acceptedCards
                    val amount = offer.initialCharge.value
                    val currency = offer.currency
                    // Locale.ROOT keeps the uppercasing independent of the device language.
                    val googlePayEnv = preferences.getGooglePayEnvironment().uppercase(Locale.ROOT)
                    requestGooglePayment(amount, currency, googlePayEnv, acceptedCards)
                }
            }
            is CardFormatter -> {
                showLoadingState()
                viewModel.createWallet(paymentDetails.id, paymentItem,
                    paymentDetails.charge, paymentSharedViewModel.getChargeOptions()?.value ?: paymentDetails.charge
                ).observe(this, walletResourceObserver)
            }
            is PayPalMethod -> {
                // Only a PayPal item with a non-zero paymentMethodId creates the wallet here. Zero
                // opens the add-payment-method gateway page instead.
                if (paymentItem.paymentMethodId != 0L) {
                    showLoadingState()
                    viewModel.createWallet(paymentDetails.id, paymentItem,
                        paymentDetails.charge, paymentSharedViewModel.getChargeOptions()?.value ?: paymentDetails.charge
                    ).observe(this, walletResourceObserver)
                } else {
                    val mainNavigationEventHandler = mainNavigationEventHandler
                    mainNavigationEventHandler.showAddPaymentMethod(
                        router, null, true,
                        isPayment = true,
                        isOnboarding = false,
                        isGatewayPage = true
                    )
                }
            }
            else -> {
                // Any other item type is treated as a failed payment.
                showErrorIfNeeded()
                onPaymentFailed()
            }
        }
    }

    private fun showWalletInfoSection() {
        with(viewNewWalletOnboardingBinding) {
            // Fills the info sentence with the one-simple-fee text and reveals it along with the
            // payment selector after the offers load.
            walletInfoText.text =
                resources?.getString(R.string.on_boarding_wallet_info,
                    resolveString(R.string.onboarding_one_simple_fee))

            walletInfoText.visibility = View.VISIBLE
            paymentSelector.visibility = View.VISIBLE
        }
    }
}
