/*
 * Drives a wallet top-up payment screen. Subclasses supply the quote request, the item binding and
 * the list rendering. This base class links a pager of wallet items to a payment selector and to
 * two activity-scoped shared view models. onViewCreated finds the views, gets the shared models
 * and observes the selected method and card, then calls observeQuote; on a non-empty result that
 * sets up the pager, binds the first item and adds observers that auto-pick a card or PayPal. Each
 * pick is written to both paymentSelector.paymentItem and viewModel.selectMethod so the two stay
 * in step.
 */
package wallet

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import ui.base.BaseFragment
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedCards
import io.parking.core.data.quote.offerOptions
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import navigation.MainNavigationEventHandler
import app.display.ParkingSelectionViewModel
import app.display.SelectedPaymentSharedViewModel
import javax.inject.Inject
import payment.PaymentItem
import paymentmethod.CardMethod as CardFormatter
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import paymentmethod.NewWalletMethod as WalletPurchaseItem

/**
 * The two constructors let a subclass be built with or without an arguments Bundle, which is
 * passed straight to BaseFragment.
 */
abstract class PaymentMethodFragment : BaseFragment {

    /**
     * Set only when getCards reports SUCCESS with data, so reading it before then throws for an
     * uninitialized lateinit.
     */
    protected lateinit var cards: List<Card>
    /**
     * Stays null until setupWalletPager runs with a non-null applicationContext; every use goes
     * through ?. so earlier calls do nothing.
     */
    protected var pagerAdapter: WalletPagerAdapter? = null
        private set
    /**
     * Index of the pager page in view, starting at the first item; the selector click uses it to
     * find that page's accepted methods.
     */
    private var selectedPosition: Int = 0
    protected lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    protected lateinit var purchaseWalletSharedViewModel: ParkingSelectionViewModel

    @Inject lateinit var viewModel: WalletViewModel
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var confirmButton: LoadingButton
    lateinit var paymentSelector: PaymentSelector
    /**
     * Read in onViewCreated, so a subclass must have it ready by then.
     */
    abstract val confirmClickListener: View.OnClickListener
    @Inject lateinit var navigationHandler: MainNavigationEventHandler
    @Inject lateinit var preferences: AppPreferences
    open fun setTitle(title: String) {}
    /**
     * The callback receives the wallet items and the quote; null or empty items make observeQuote
     * show an error and build nothing.
     */
    abstract fun requestQuote(block: (List<WalletItem>?, Quote?) -> Unit)
    abstract fun bindWalletItem(view: View, name: String, price: Float?, amount: Float)
    abstract fun updateWalletList(view: View, items: List<WalletItem>)

    constructor() : super()
    constructor(args: Bundle) : super(args)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Both ids must exist in fragment_payment_method, or requireViewById throws.
        confirmButton = view.requireViewById(R.id.confirm_purchase_wallet_button)
        paymentSelector = view.requireViewById(R.id.payment_selector)

        setTitle(activity?.getString(R.string.action_confirm_payment) ?: "")
        // Scoping to the activity makes the model shared with other fragments of the same
        // activity; a detached fragment throws instead.
        paymentSharedViewModel = activity
            ?.let { activity ->
                ViewModelProvider(activity as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
            }
                ?: throw Exception("Invalid Activity")
        purchaseWalletSharedViewModel = activity
            ?.let { ViewModelProvider(it as FragmentActivity, viewModelFactory).get(ParkingSelectionViewModel::class.java) }
                ?: throw Exception("Invalid Activity")

        // A null method clears the selector but is not passed to viewModel.selectMethod.
        paymentSharedViewModel.selectedMethod.reObserve(this) {
            paymentSelector.paymentItem = it
            it?.let {
                viewModel.selectMethod(it)
            }
        }

        // The card type saved in a wallet purchase item picks the item shown: "paypal" gives
        // PayPalMethod(0L), and a type equal to a lowercased PaymentOptionCreditCards name wraps
        // the card. If the selected method is not a wallet purchase item, the type is null and
        // nothing changes.
        paymentSharedViewModel.selectedCard.reObserve(this) { card ->
            val paymentItem: PaymentItem? = when ((paymentSharedViewModel.selectedMethod.value as? WalletPurchaseItem)
                ?.purchaseData?.cardType) {
                "GOOGLEPAY".lowercase() -> GooglePayMethod("")
                "PAYPAL".lowercase() -> PayPalMethod(0L)
                in PaymentOption.PaymentOptionCreditCards.entries.map { it.name.lowercase() } -> {
                    CardFormatter(card!!)
                }
                else -> null
            }

            paymentItem?.let {
                paymentSelector.paymentItem = it
                viewModel.selectMethod(it)
            }
        }

        // Runs after both shared models are assigned, because the quote callback calls
        // paymentSharedViewModel.
        observeQuote(view)

        // If the LoadingButton has no inner button, no listener is set.
        confirmButton.button?.setOnClickListener(confirmClickListener)
    }

    /**
     * A null quote binds nothing, not even the selector click. The methods come from the offer
     * whose id matches items[0]; observeQuote only calls this with a non-empty list.
     */
    open fun bindWalletObservers(view: View, quote: Quote?, items: List<WalletItem>) {
        quote ?: return
        val paymentMethods = quote
            .offerOptions.firstOrNull { it.offer?.id == items[0].id }?.paymentMethods ?: arrayListOf()
        viewModel.getCards(false).reObserve(this) {
            if (it.status == Status.SUCCESS) {
                it.data?.let { cardList -> this.cards = cardList }
                // Auto-selection only runs while no method is shown, so it never replaces a card
                // the user already has.
                if (paymentSelector.paymentItem == null) {
                    // Prefer the last used card, otherwise the accepted cards
                    val card =
                        it.data?.firstOrNull { card -> card.id == viewModel.getLastUsedCard() }
                    // If the last used card is found, the list holds just that card; otherwise it
                    // holds the cards whose type the first item's offer accepts. Example: no last
                    // used card, methods ["visa"], cards [mastercard, visa] gives visa.
                    val wallCards = if (card != null) {
                        it.data?.filter { card -> card.id == viewModel.getLastUsedCard() }
                    } else {
                        it.data?.filter { card -> paymentMethods.contains(card.type) }
                    }
                    wallCards?.firstOrNull()?.let { card ->
                        // select first item
                        val paymentItem = CardFormatter(card)
                        paymentSelector.paymentItem = paymentItem
                        viewModel.selectMethod(paymentItem)

                        // Each pager item is copied with the chosen method so the pages show it.
                        if (activity != null) {
                            val list = items.map { item ->
                                item.copy(paymentMethodItem = paymentItem)
                            }
                            pagerAdapter?.updateItems(list)
                        }
                    }
                }
            }
        }

        viewModel.getUser().reObserve(this) {
            // Only acts when the shared selected card has type "paypal"; the user's paypalId
            // becomes the PayPalMethod id.
            if (it.status == Status.SUCCESS && paymentSharedViewModel.selectedCard.value?.type == "paypal") {
                it.data?.paypalId?.toLong()?.let { id ->
                    PayPalMethod(id).let {
                        paymentSelector.paymentItem = it
                        viewModel.selectMethod(it)
                    }
                }
            }
        }

        // Looked up at click time with selectedPosition, so the list follows the page now in view,
        // not the first item.
        paymentSelector.setOnClickListener {
            // Accepted methods of the wallet item currently shown in the pager
            val acceptedMethods = quote
                .offerOptions.firstOrNull { it.offer?.id == items[selectedPosition].id }?.paymentMethods ?: arrayListOf()
            navigationHandler.showPaymentMethods(
                transactionId = null,
                router = router,
                zoneId = quote.zoneId,
                quoteId = quote.id,
                defaultMethod = quote.acceptedCards.toString(),
                paymentMethods = acceptedMethods,
                eventType = null,
                paymentMethod = viewModel.getLastUsedCard(),
                shouldUpdateParkingSession = true,
                target = this
            )
        }
    }

    protected fun updateSelectedPosition(position: Int) {
        selectedPosition = position
    }

    /**
     * The indicator is hidden for zero or one item. Side padding with clipToPadding off lets
     * neighbouring pages show at the edges.
     */
    open fun setupWalletPager(view: View, items: List<WalletItem>) {
        val pageIndicatorView: WormDotsIndicator = view.requireViewById(R.id.wallet_indicator)
        val pager: ViewPager = view.requireViewById(R.id.wallet_view_pager)
        val wallet_page_margin = view.resources.getDimension(R.dimen.wallet_page_margin).toInt()
        pageIndicatorView.visibility = if (items.size <= 1) View.GONE else View.VISIBLE
        pager.clipToPadding = false
        pager.setPadding(wallet_page_margin, 0, wallet_page_margin, wallet_page_margin)
        val wallet_view_margin = view.resources.getDimension(R.dimen.wallet_view_margin).toInt()
        pager.pageMargin = wallet_view_margin

        // Without an application context no adapter, listeners or config observer are set up.
        applicationContext?.let {
            pagerAdapter = WalletPagerAdapter(it)
            pagerAdapter?.updateItems(items)
            pagerAdapter?.events()?.subscribe { event ->
                when (event.type) {
                    // A tap with no method shown only shows a message; otherwise the tapped item
                    // becomes the shared payment details.
                    WalletPagerAdapter.Event.Type.CARD_TAP -> {
                        if (paymentSelector.paymentItem == null) {
                            val noPaymentMessage =
                                resources?.getString(R.string.no_payment_type_message)
                                    ?: "Please select a valid payment type to continue"
                            showMessage(noPaymentMessage)
                        } else {
                            paymentSharedViewModel.updatePaymentDetails(event.item)
                        }
                    }
                    else -> {
                    }
                }
            }

            pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                // Updates selectedPosition while scrolling, with the page that sits at the left
                // during the drag.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    updateSelectedPosition(position)
                }

                // Rebinds the summary and shared details for the new page, as observeQuote does
                // for the first.
                override fun onPageSelected(position: Int) {
                    items[position].let {
                        bindWalletItem(view, it.currency, it.price, it.amount)
                        paymentSharedViewModel.updatePaymentDetails(it)
                    }
                }
            })

            // The adapter is attached only once the config load ends in SUCCESS or ERROR. The
            // feature is on only for SUCCESS, and the indicator is bound after the adapter is set.
            viewModel.appSettingsRepository.loadConfig().observe(this) {
                if (it.status == Status.SUCCESS || it.status == Status.ERROR) {
                    pager.adapter = pagerAdapter
                    pagerAdapter?.setFeatureEnabled(it.status == Status.SUCCESS)
                    pageIndicatorView.setViewPager(pager)
                }
            }
        }
    }

    /**
     * Converts a chosen method and wallet item into a wallet purchase item and publishes it; any
     * other kind of PaymentItem is dropped.
     */
    open fun savePaymentData(paymentItem: PaymentItem, walletItem: WalletItem) {
        val isPayPal = paymentItem is PayPalMethod
        val isGPay = paymentItem is GooglePayMethod
        val cardItem = paymentItem as? CardFormatter
        if (!(isPayPal || isGPay || cardItem != null)) {
            // Only PayPal, Google Pay and card items are saved
            return
        }
        val paymentType = when {
            isPayPal -> {
                "paypal"
            }
            isGPay -> {
                "googlepay"
            }
            cardItem != null -> {
                // A card item with no card or no type gives an empty type.
                cardItem.card?.type ?: ""
            }
            else -> {
                ""
            }
        }
        val transactionData = WalletPurchaseData(
            cardId = cardItem?.card?.id,
            cardType = paymentType,
            chargeTime = walletItem.chargeTime,
            conversionCode = walletItem.conversionCode,
            country = walletItem.country,
            feeCoupInCents = walletItem.price ?: walletItem.amount,
            feeCouponCode = walletItem.amount,
            feePercentage = walletItem.feePercentage,
            parkingMoneyPotId = walletItem.id,
            null
        )

        val purchaseWalletPaymentItem = WalletPurchaseItem(transactionData)
        // Publishing this fires the selectedMethod observer, which updates the selector and
        // viewModel.
        paymentSharedViewModel.selectPaymentMethod(purchaseWalletPaymentItem)
    }

    /**
     * The pager is set up before bindWalletObservers, whose card observer updates pagerAdapter.
     */
    private fun observeQuote(view: View) {
        requestQuote { walletItems, quote ->
            if (walletItems.isNullOrEmpty()) {
                showError(R.string.payment_processor_error)
                return@requestQuote
            }
            setupWalletPager(view, walletItems)
            // The first item is bound here because the pager opens on page 0 without calling
            // onPageSelected.
            walletItems.firstOrNull()?.let {
                bindWalletItem(view, it.currency, it.price, it.amount)
                paymentSharedViewModel.updatePaymentDetails(it)
            }
            updateWalletList(view, walletItems)
            bindWalletObservers(view, quote, walletItems)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_payment_method, container, false)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Drops this fragment's analytics registration when its view is destroyed.
        Analytics.unregister(this)
    }

    companion object {
        const val MAX_ITEMS = 8
    }
}
