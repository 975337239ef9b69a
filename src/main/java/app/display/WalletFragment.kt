package app.display

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import app.checkout.CheckoutViewBinder
import app.checkout.showWalletReloadDialog
import app.display.QuoteSessionViewModel.PanelState
import app.format.PaymentSheetBuilder
import app.format.formatPrice
import app.format.formatRoundedPrice
import app.reload.reloadAmountPickerSheet
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.observeOnce
import io.parking.core.data.payments.cards.isMissingBillingInfo
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.offerAcceptedCards
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.wallet.getPaymentSelectorItem
import io.parking.core.ui.widgets.fees.FeeView
import io.parking.core.utils.PaymentPreferenceStore
import java.util.Locale
import paymentmethod.NewWalletMethod as CardWalletMethod
import paymentmethod.GooglePayMethod
import paymentmethod.WalletMethod
import payment.PaymentItem
import wallet.WalletAdapter

class WalletFragment(args: Bundle) : BaseConfirmPaymentController(args) {

    private lateinit var totalFeeContainer: LinearLayout
    private lateinit var totalFee: TextView
    private lateinit var feeView: FeeView

    private lateinit var carouselContainer: LinearLayout
    private lateinit var carousel: ViewPager
    private lateinit var feesDeductionText: TextView

    /**
     * Records whether the manage-wallet sheet is open, so onViewCreated can reopen it when the
     * view is rebuilt; the sheet's dismissListener clears it.
     */
    private var amountSheetShowing: Boolean = false
    /**
     * Records whether the reload-amount sheet is open, so onViewCreated can reopen it; the sheet's
     * dismiss callback clears it.
     */
    private var walletSheetShowing: Boolean = false

    /**
     * Every confirm tap goes through onPayClicked, with the confirm button passed as the view that
     * onPaymentSelected later receives.
     */
    override fun confirmClickListener() = View.OnClickListener { onPayClicked(confirmButton) }

    /**
     * Binds every lateinit view before anything reads it, because showWalletOnlyState and the
     * sheet reopening below touch the carousel, its container and the deduction text.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        totalFeeContainer = view.requireViewById(R.id.ll_parking_total_fee)
        totalFee = view.requireViewById(R.id.tv_total_parking_price)

        feeView = view.requireViewById(R.id.fl_fee_layout)

        carouselContainer = view.requireViewById(R.id.ll_wallet_container)
        carousel = view.requireViewById(R.id.vp_offers)
        feesDeductionText = view.requireViewById(R.id.tv_fees_deduction_string)

        // The panel stays expanded while this view exists. onDestroyView collapses it before the
        // base teardown runs.
        confirmPaymentSharedViewModel.setPanelState(PanelState.EXPANDED)

        // The wallet-only layout is shown here only when a wallet is already held and the quote
        // value is already loaded and wallet-only; otherwise the default layout stays.
        if (paymentSharedViewModel.wallet != null) {
            val quote = viewModel.quote.value
            if (quote != null && quote.isWalletOnly()) {
                showWalletOnlyState()
            }
        }

        prepareCheckoutExpirationCountdownTimer(view.requireViewById(R.id.view_checkout_timer))

        // Sheets that were open when the previous view was destroyed are shown again, in this
        // order, after the views they need are bound.
        if (amountSheetShowing) showPaymentOptionsSheet()
        if (walletSheetShowing) showWalletRechargeSheet()
    }

    override fun onDestroyView(view: View) {
        // The panel is collapsed before super.onDestroyView, matching the EXPANDED state set in
        // onViewCreated.
        confirmPaymentSharedViewModel.setPanelState(PanelState.COLLAPSED)
        super.onDestroyView(view)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_wallet_confirm_payment, container, false)
    }

    override fun bindQuote(
        quote: Quote,
        view: View,
    ) {
        // Only the first payment option is read; if it has no items, the total row keeps its
        // layout visibility and the fee view is left unset.
        val tripsual = quote.paymentOptions?.firstOrNull()?.items
        val total = quote.paymentOptions?.firstOrNull()?.total

        if (tripsual != null) {
            totalFeeContainer.visibility = View.VISIBLE
            // If the option has no total, price is null and the total text is cleared even though
            // the row is shown.
            val price = total?.let { formatPrice(it, quote.currency, activity as Context) }
            totalFee.text = price
            feeView.setFeesWithTotal(quote.currency, tripsual, null, quote.isWalletOnly())
        }


        CheckoutViewBinder.bindQuoteDetails(this, quote, view)
        CheckoutViewBinder.bindQuoteActions(this, quote, view)
    }

    /**
     * Replaces the payment selector with a one-page carousel describing the wallet, and does
     * nothing when no wallet is held.
     */
    override fun showWalletOnlyState() {
        val wallet = paymentSharedViewModel.wallet ?: return

        // The single page shows the wallet's current balance in the offer's currency, along with
        // the offer's id and name and the wallet's payment selector item.
        val offerItem = WalletAdapter.OfferItem(wallet.offer.id, "", wallet.offer.currency, wallet.balance, 0f, wallet.offer.name, null, getPaymentSelectorItem(wallet), true)
        val offers = listOf(offerItem)

        // Hiding the selector also changes how onPayClicked behaves, since it checks this
        // visibility first.
        paymentSelector.visibility = View.GONE

        carousel.visibility = View.VISIBLE
        carouselContainer.visibility = View.VISIBLE
        feesDeductionText.visibility = View.VISIBLE

        view?.findViewById<ConstraintLayout>(R.id.pay_fees)?.visibility = View.VISIBLE

        // Each call installs a new listener; the divider is hidden at scrollY 0 and shown at any
        // other offset.
        nestedScrollView.run {
            setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                // the divider only shows once the content has been scrolled
                val divider: View? = view?.findViewById(R.id.divider)
                divider?.visibility = if (scrollY == 0) View.INVISIBLE else View.VISIBLE
            })
        }

        // If the view or its resources are gone, padding is null and no padding is set;
        // clipToPadding false still lets pages draw into the padding area.
        val padding = view?.resources?.getDimension(R.dimen.offer_padding)?.toInt()
        carousel.clipToPadding = false
        if (padding != null) {
            carousel.setPadding(padding, 0, padding, padding)
        }
        carousel.pageMargin = carousel.resources.getDimension(R.dimen.offer_margin).toInt()
        // A new adapter is built on every call and held in customerRepository; without an activity
        // the carousel keeps its previous adapter.
        activity?.let {
            customerRepository = WalletAdapter(it)
            carousel.adapter = customerRepository
            customerRepository?.setOffers(offers)

            customerRepository?.clicks?.subscribe { click ->
                when (click.action) {
                    // Only the manage-wallet action reacts; every other click action is ignored.
                    WalletAdapter.Click.Action.MANAGE_WALLET -> showPaymentOptionsSheet()
                    else -> { }
                }
            }
        }
    }

    fun onPayClicked(view: View) {

        // The first block runs only when the selector is hidden, the quote is missing or not fully
        // validated, and the carousel container is GONE. Because showWalletOnlyState makes that
        // container visible, this block does not run after the wallet-only layout is shown.
        val isPaymentSelectorHidden = paymentSelector.visibility == View.GONE

        if (isPaymentSelectorHidden) {

            val quote = viewModel.quote.value
            if (quote == null || !quote.isFullyValidated()) {

                if (carouselContainer.visibility == View.GONE) {

                    val walletOnly = viewModel.quote.value?.isWalletOnly() ?: false

                    // The returned items are strings, as the cast in the sheet's click listener
                    // relies on.
                    val items = getPaymentTypes(walletOnly)

                    // For a wallet-only quote, the user is sent to the wallet quote screen when
                    // any card or PayPal is present. Otherwise a single payment type is applied
                    // directly, and two or more open a chooser sheet.
                    if (walletOnly && (cards.isNotEmpty() || hasPaypal)) {

                        viewModel.quoteId?.let {
                            mainNavigationEventHandler.navigateToWalletQuote(router, it.toLong(), this, true)
                        }
                    } else if (items.size < 2) {
                        // only one payment type available, select it directly
                        selectPaymentOption(items.first(), walletOnly)
                    } else {
                        // show payment selection sheet
                        activity?.let {
                            PaymentSheetBuilder(it).run {
                                headerLayoutRes = null
                                commonItems = items
                                itemClickListener = { _, position ->
                                    selectPaymentOption(commonItems[position] as String, walletOnly)
                                }
                                build().show()
                                build()
                            }
                        }
                    }
                    // After choosing a payment type, the method returns without charging; payment
                    // happens only on a later tap.
                    return
                }
            }
        }

        // Reached when the selector is visible, the quote is fully validated, or the carousel is
        // shown.
        val selectedPaymentMethod: PaymentItem? = paymentSharedViewModel.selectedMethod.value
        val creditCardPaymentMethod = selectedPaymentMethod as? CardWalletMethod

        val preferenceStore = PaymentPreferenceStore(sharedPreferences)
        val isGPay = selectedPaymentMethod is GooglePayMethod
        // Whether Google Pay is the selected method is written to preferences on every tap that
        // reaches this point.
        preferenceStore.setGooglePayEnabled(isGPay)

        // A count of zero or less means no wallet reload is needed. When the count is positive,
        // takeIf gives null and the elvis branch below runs, which requires the selected method to
        // be a WalletMethod.
        val walletRecharge: Int = viewModel.getWalletRechargeCount(selectedPaymentMethod, isExtendingSession)

        walletRecharge.takeIf { it <= 0 }?.let {
            // Google Pay applies either when Google Pay itself is selected or when a card method's
            // purchase data has card type "googlepay".
            if (creditCardPaymentMethod?.purchaseData?.cardType == "googlepay" || isGPay) {

                val cards = viewModel.quote.value?.offerAcceptedCards ?: emptyList()
                // With Google Pay selected, the amount and currency come from the quote's first
                // payment option and the quote's currency. Otherwise they come from the card's
                // purchase data, and each must be non-null here.
                val balance: Float = if (isGPay) {
                    viewModel.quote.value?.paymentOptions?.firstOrNull()?.total!!
                } else {
                    creditCardPaymentMethod?.purchaseData?.balance!!
                }
                val currency = if (isGPay) {
                    viewModel.quote.value?.currency!!
                } else {
                    creditCardPaymentMethod?.purchaseData?.currency!!
                }

                // Locale.ROOT keeps the uppercased country code independent of the device
                // language.
                val countryCode = operatorPreferences.countryCode().uppercase(Locale.ROOT)
                processWalletPayment(balance, currency, countryCode, cards)
            } else {
                onPaymentSelected(view)
            }
        } ?: with(selectedPaymentMethod as WalletMethod) {
            // When the offer has no charge options, nothing happens. Otherwise the reload amount
            // is the count times the first option's fee; for example, 3 × 5.0 gives 15.0, which is
            // formatted rounded in the offer currency.
            val option = wallet.offer.chargeOptions.firstOrNull()
            option?.let {
                val amount = walletRecharge * it.fee
                val price = formatRoundedPrice(amount, wallet.offer.currency, activity as Context)

                // The literal is lowercased before comparing, so this branch runs when the
                // wallet's third party is "googlepay".
                if (wallet.thirdParty == "GOOGLEPAY".lowercase(Locale.ROOT)) {
                    showWalletReloadDialog(price) {
                        val cards = wallet.offer.acceptedCards
                        val currency = wallet.offer.currency

                        // Only this purchase data's balance and currency are read back; the charge
                        // is limited to the offer's accepted cards.
                        val purchaseData = WalletPurchaseData(null, "", 0L, "", currency, amount, 0f, "", null, null)

                        val countryCode = operatorPreferences.countryCode().uppercase(Locale.ROOT)
                        processWalletPayment(purchaseData.balance, purchaseData.currency, countryCode, cards)
                    }

                } else {
                    showWalletReloadDialog(price) {

                        // The wallet is read again from the shared view model when the dialog is
                        // confirmed; it shadows the outer wallet and may be null.
                        val wallet = paymentSharedViewModel.wallet
                        val quote = viewModel.quote.value
                        // A wallet-only quote whose wallet has no card, no PayPal and no third
                        // party cannot be charged, so the user is sent to add a payment method,
                        // with processing and isFirstLoad set first.
                        if (quote != null && quote.isWalletOnly() && wallet != null
                            && wallet.card == null && wallet.paypal_id == null && wallet.thirdParty == null
                        ) {
                            viewModel.quote.value?.let { walletQuote ->
                                paymentSharedViewModel.processing = true
                                isFirstLoad = true
                                mainNavigationEventHandler.navigateToPayment(
                                    router,
                                    this@WalletFragment,
                                    true,
                                    walletQuote.isWalletOnly(),
                                    paymentSelectorItem = getPaymentSelectorItem(wallet),
                                    acceptedPaymentTypes = getAllAcceptedOfferPaymentTypes(wallet)
                                )
                            }
                        } else {
                            // In a commercial zone, a wallet card that lacks billing info is
                            // fetched again by id. The decision uses the fetched copy: it goes to
                            // card billing if info is still missing, and pays otherwise.
                            if (isCommercialZone && wallet?.card != null && wallet.card?.isMissingBillingInfo() == true) {
                                wallet.card?.let {
                                    viewModel.getCard(it.id).observeOnce(this@WalletFragment) { resource ->
                                        when (resource.status) {
                                            // Only a successful load with data acts; loading and
                                            // error results leave the screen unchanged.
                                            Status.SUCCESS -> {
                                                resource.data?.let { cardElement ->
                                                    if (cardElement.isMissingBillingInfo()) {
                                                        isFirstLoad = true
                                                        mainNavigationEventHandler.navigateToCardBilling(router, cardElement.id, fromCheckout = true)
                                                    } else {
                                                        onPaymentSelected(view)
                                                    }
                                                }
                                            }

                                            else -> {
                                            }
                                        }
                                    }
                                }
                            } else {
                                onPaymentSelected(view)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The manage-wallet sheet offers two actions. The clicked label is matched against the same
     * string resources, so the two labels must differ.
     */
    private fun showPaymentOptionsSheet() {
        activity?.let {
            val builder = PaymentSheetBuilder(it)
            val items = listOf(getString(R.string.cta_add_money), getString(R.string.cta_change_wallet_amount))
            builder.apply {
                headerIconRes = R.drawable.ic_wallet
                title = resources?.getString(R.string.title_manage_your_wallet)
                headerLayoutRes = R.layout.settings_header
                itemLayoutRes = R.layout.item_list_option_icon
                commonItems = items
                peekHeight = 3
                itemClickListener = { _, position ->
                    val selection = commonItems[position] as String
                    when (selection) {
                        // Navigation needs both a loaded quote and a wallet; isFirstLoad is set
                        // once the quote exists, even if no wallet is held.
                        getString(R.string.cta_add_money) -> {
                            viewModel.quote.value?.let { quote ->
                                isFirstLoad = true
                                paymentSharedViewModel.wallet?.let { wallet ->
                                    mainNavigationEventHandler.navigateToPayment(
                                        router,
                                        this@WalletFragment,
                                        true,
                                        quote.isWalletOnly(),
                                        paymentSelectorItem = getPaymentSelectorItem(wallet),
                                        acceptedPaymentTypes = getAllAcceptedOfferPaymentTypes(wallet)
                                    )
                                }
                            }
                        }
                        getString(R.string.cta_change_wallet_amount) -> {
                            showWalletRechargeSheet()
                        }
                        else -> {
                        }
                    }
                }
                dismissListener = {
                    amountSheetShowing = false
                }
                // The flag is set before the sheet is shown, so a view rebuilt while the sheet is
                // open reopens it.
                amountSheetShowing = true
                build().show()
                build()
            }
        }
    }

    /**
     * Nothing opens without an activity and a wallet. The three lambdas handle a picked index,
     * dismissal, and setup of the sheet's options.
     */
    private fun showWalletRechargeSheet() {
        activity?.let {
            paymentSharedViewModel.wallet?.let { wallet ->
                walletSheetShowing = true

                reloadAmountPickerSheet(
                    it, {
                    // The picked index is looked up in chargeOptions, not in the
                    // offerChargeOptions list the sheet displays. An out-of-range index gives
                    // null, and purchaseWallet then keeps the current recharge amount.
                    val options = wallet.offer.chargeOptions.getOrNull(it)
                    purchaseWallet(wallet, options)
                }, {
                    walletSheetShowing = false
                }, {
                    val offerChargeOptions = wallet.offer.offerChargeOptions
                    setOptions(offerChargeOptions)
                    // The current recharge amount is preselected; when no option matches,
                    // indexOfFirst passes -1.
                    setSelectedIndex(offerChargeOptions.indexOfFirst { item -> item.amount == wallet.rechargeAmount })
                }
                ).show()
            }
        }
    }

    /**
     * Saves the wallet with the chosen recharge value, or with its existing rechargeAmount when no
     * option was given. When the wallet has no payment selector item, nothing is sent.
     */
    private fun purchaseWallet(wallet: Wallet, chargeOptions: ChargeOptions?) {
        val card = getPaymentSelectorItem(wallet)
        if (card != null) {
            // Loading shows the spinner on the confirm button, and success or error clears it. On
            // success, the returned wallet becomes the selected WalletMethod and the shared
            // wallet.
            viewModel.updateWallet(wallet.id, card, wallet.autoRecharge, chargeOptions?.value ?: wallet.rechargeAmount).reObserve(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        confirmButton.setLoading(false)
                        it.data?.let {
                            paymentSharedViewModel.selectPaymentMethod(WalletMethod(it))
                            paymentSharedViewModel.updateWallet(it)
                        }
                    }

                    Status.ERROR -> {
                        confirmButton.setLoading(false)
                        showGenericError()
                    }

                    Status.LOADING -> {

                        confirmButton.setLoading(true)
                    }

                    else -> {
                    }
                }
            }
        }
    }

    companion object Factory {

        /**
         * Packs the screen's arguments into the bundle that the base controller receives through
         * the constructor.
         */
        fun newInstance(
            zoneId: Long,
            zoneName: String,
            zoneNumber: String,
            spaceOrLPN: String,
            quoteId: Long,
            sessionId: Long?,
            isQuickPark: Boolean,
            isSms: Boolean?,
            fromActiveSessions: Boolean,
            fromQuickPark: Boolean,
            addedCardId: Long?,
            isMultipleWalletAutoRechargeOffers: Boolean,
            locationType: String,
            isCommercialZone: Boolean,
        ): WalletFragment {
            val args = Bundle()

            args.putLong("BUNDLE_QUOTE_ID", quoteId)
            args.putLong("BUNDLE_ZONE_ID", zoneId)
            args.putString("BUNDLE_ZONE_NAME", zoneName)
            args.putString("BUNDLE_SPACE_OR_LPN", spaceOrLPN)
            args.putString("BUNDLE_ZONE_NUMBER", zoneNumber)
            args.putBoolean("BUNDLE_IS_QUICK_PARK", isQuickPark)
            args.putBoolean("BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS", isMultipleWalletAutoRechargeOffers)
            args.putString("BUNDLE_LOCATION_TYPE", locationType)

            // Nullable values are stored only when present, so a missing key stands for null; the
            // session id and added card id follow the same rule.
            isSms?.let { args.putBoolean("BUNDLE_ZONE_SMS_ENABLED", it) }
            sessionId?.let { args.putLong("BUNDLE_SESSION_ID", it) }

            args.putBoolean("BUNDLE_FROM_ACTIVE_SESSIONS", fromActiveSessions)
            args.putBoolean("BUNDLE_FROM_QUICK_PARK", fromQuickPark)

            addedCardId?.let {
                args.putLong("BUNDLE_ADDED_CARD_ID", it)
            }

            args.putBoolean("isCommercialZoneSelected", isCommercialZone)
            return WalletFragment(args)
        }
    }
}
