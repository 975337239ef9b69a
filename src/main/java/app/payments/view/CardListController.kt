/*
 * Shows the user's saved cards, wallets, PayPal account and optionally Google Pay in one list, and
 * turns a tap into either navigation or a write to activity-scoped shared view models, depending
 * on the boolean flags that newInstance puts into args. onCreated injects dependencies, starts
 * observing the view model's combined state and the shared refresh flag, and records whether
 * Google Pay is among the offered options. onViewCreated then builds the adapter and list and
 * either renders the cached state or starts loading through onRefresh. Each later state change
 * flows through onViewStateChanged into populateAdapter and the status view, while adapter
 * selections are routed in setupAdapter.
 */
package app.payments.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.display.PaymentMethodAdapter.DisplayItem.DisplayItemType
import app.display.SelectedPaymentSharedViewModel
import app.format.PaymentSheetBuilder
import com.bluelinelabs.conductor.Controller
import di.Injector
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import app.binding.StatusListBinding
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.utils.viewBinding
import java.util.Locale
import javax.inject.Inject
import payment.PaymentItem
import paymentmethod.CardMethod
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import extensions.plusAssign
import ui.base.BaseFragment
import app.ui.switches.ScreenScaffold
import navigation.MainNavigationEventHandler
import ui.theme.PassTheme
import ui.wallet.SharedEditWalletViewModel

/**
 * Lists the user's cards, wallets and PayPal account, and routes a selection according to which
 * boolean flags the caller put in args. It also implements RefreshHandler so the status view's
 * refresh triggers onRefresh().
 */
open class CardListController(args: Bundle) : BaseFragment(args),
    StatusViews.RefreshHandler {

    /**
     * Used only when looking up SelectedPaymentSharedViewModel in onCreated; the other
     * activity-scoped models come from the default provider.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Its state LiveData carries the cards, wallets and user results plus the Google Pay flag, and
     * every rendering decision reads from it.
     */
    @Inject
    lateinit var viewModel: CardListViewModel
    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    /**
     * Recreated by setupAdapter on every onViewCreated; populateAdapter writes its cards, wallets,
     * PayPal and Google Pay fields.
     */
    lateinit var adapter: PaymentMethodAdapter
    lateinit var recyclerView: EmptyViewRecyclerView

    /**
     * Assigned in onCreated; the activity scope lets other screens raise its flag to request a
     * reload here.
     */
    private lateinit var cardListSharedViewModel: CardListSharedViewModel
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    /**
     * Assigned in onViewCreated, not onCreated, so it is a lateinit and reading it before the view
     * exists throws.
     */
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    /**
     * Whether the options sheet is showing; it is shown again when the view is bound.
     */
    private var sheetShowing = false
    private val paymentListBinding: StatusListBinding by viewBinding(StatusListBinding::bind)

    /**
     * Registered in onCreated with this controller as lifecycle owner, so every emitted state
     * reaches onViewStateChanged.
     */
    private val stateObserver = Observer<CardListViewModel.CardListViewState> {
        onViewStateChanged(it)
    }

    /**
     * A true value requests a reload, and resetting it to false makes the request one-shot: when
     * LiveData re-delivers its latest value to this observer, false is ignored.
     */
    private val sharedFlagObserver = Observer<Boolean> { changed ->
        if (changed) {
            onRefresh()
            cardListSharedViewModel.flag.value = false
        }
    }

    init {
        // RETAIN_DETACH keeps the view while the controller is detached, so the list survives
        // being covered by a pushed screen.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    override val screenName: String = "payments"

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Must run before refreshContent, which writes into adapter and recyclerView through
        // populateAdapter.
        initViews(paymentListBinding)
        refreshContent()

        // Throws when the controller is not attached to an activity, because the shared model is
        // scoped to that activity.
        sharedEditWalletViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // On entering from edit wallet or onboarding with a card already stored, the card is
        // marked edited again.
        if (args.getBoolean("FROM_EDIT_WALLET") || args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            if (sharedEditWalletViewModel.getCard() != null) {
                sharedEditWalletViewModel.setCardEdited(true)
            }
        }
        // The auto-reload flow does the same with a stored PayPal account.
        if(args.getBoolean("KEY_FROM_EDIT_AUTO_RELOAD_WALLET")){
            if (sharedEditWalletViewModel.getPaypal() != null) {
                sharedEditWalletViewModel.setAutoReload(true)
            }
        }
        setupToolbar()
        // sheetShowing is cleared only by the sheet's dismiss listener, so a sheet that was open
        // when the view was destroyed reopens on the new view.
        if (sheetShowing) {
            showOptionsSheet(getOfferedPaymentLabels())
        }

    }

    private fun setupToolbar() {
        paymentListBinding.composeView.apply {
            // Disposes the composition when the view leaves the window, matching a view the
            // controller may detach and reattach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                PassTheme {
                    // The title depends only on FROM_EDIT_WALLET; an empty string is used when
                    // there is no activity.
                    val title = if (args.getBoolean("FROM_EDIT_WALLET")) {
                        activity?.getString(R.string.edit_wallet_payment_title) ?: ""
                    } else {
                        activity?.getString(R.string.payment_methods_title) ?: ""
                    }
                    ScreenScaffold(
                        showBackButton = true,
                        screenTitle = title,
                        onBackPressed = {
                            if (args.getBoolean("KEY_FROM_EDIT_AUTO_RELOAD_WALLET")) {
                                // The back action depends on the entry flow: auto-reload
                                // re-signals a reload, manage-wallet re-stores the current card as
                                // the edited payment, and every branch reports no success before
                                // leaving.
                                sharedEditWalletViewModel.setAutoReload(true)
                                paymentSharedViewModel.setSuccess(false)
                                onBackPressed()
                            } else if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                                sharedEditWalletViewModel.setEditWalletPayment(sharedEditWalletViewModel.getCard())
                                sharedEditWalletViewModel.setCardEdited(true)
                                paymentSharedViewModel.setSuccess(false)
                                onBackPressed()
                            } else {
                                paymentSharedViewModel.setSuccess(false)
                                onBackPressed()
                            }
                        }
                    ) {
                        // With more than one label the choice sheet opens; with exactly one label
                        // it is acted on at once. With none, the add-card label is used. Example:
                        // offered ["paypal"] gives one label, so PayPal setup opens without a
                        // sheet.
                        IconButton(onClick = {
                            val labels = getOfferedPaymentLabels()
                            if (labels.size > 1) {
                                val dialog = PaymentSheetBuilder(activity as Context)
                                dialog.headerIconRes = null
                                showOptionsSheet(labels)
                                dialog.build()
                            } else {
                                onOptionSelected(labels.firstOrNull() ?: getString(R.string.adddbutton))
                            }
                        }) {
                            Icon(Icons.Filled.Add, contentDescription = null)
                        }
                    }
                }
            }
        }
    }


    /**
     * Inflates the layout that paymentListBinding later binds to.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.status_list, container, false)
    }

    override fun onCreated() {
        super.onCreated()
        // Must come before any use of viewModel, navigationHandler or viewModelFactory.
        Injector.inject(this)
        viewModel.state.observe(this, stateObserver)
        cardListSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(CardListSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        paymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory)
                .get(SelectedPaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        cardListSharedViewModel.flag.observe(this, sharedFlagObserver)

        // Google Pay is allowed only when an offered entry equals the lower-case "googlepay"; the
        // comparison is case-sensitive. A null or empty list gives false. Example: ["visa",
        // "googlepay"] gives true, ["GOOGLEPAY"] gives false.
        val paymentOptions = args.getStringArrayList("OFFER_PAYMENT_OPTIONS")
        val result: Boolean = if (!paymentOptions.isNullOrEmpty()) {
            paymentOptions.any { it == "GOOGLEPAY".lowercase(Locale.ROOT) }
        } else {
            false
        }
        viewModel.setGooglePayAllowed(result)
    }

    /**
     * Shows a bottom sheet with the given payment option labels.
     */
    private fun showOptionsSheet(list: List<String>) {
        val dialog = PaymentSheetBuilder(activity as Context)
        dialog.headerIconRes = null
        dialog.commonItems = list
        // The index is mapped back through commonItems, so the handler receives the same localized
        // label that was shown.
        dialog.itemClickListener = { _, index ->
            val item = dialog.commonItems[index]
            onOptionSelected(item)
        }
        // Set before the sheet is shown, so a view recreation while it is open reopens it; the
        // dismiss listener is the only place that clears it.
        sheetShowing = true
        dialog.dismissListener = { sheetShowing = false }
        val modal = dialog.build()
        modal.show()
        dialog.build()
    }

    private fun onOptionSelected(item: String) {
        // Matching is against localized strings, so any label that equals neither string does
        // nothing. For add, the preloaded methods are the list's toString; for example, offered
        // ["visa", "amex"] gives "[VISA, AMEX]".
        when (item) {
            getString(R.string.adddbutton) -> {
                navigationHandler.open(
                    router,
                    preloadedPaymentMethod = buildOfferOptions().toString(),
                    addPayment = true,
                    isOpenFromCardsListScreen = true
                )
            }
            getString(R.string.paypalmethod) -> {
                navigationHandler.openPaypalSetup(
                    router,
                    fromCardList = true,
                    fromEditWallet = false,
                    fromAutoReload = false,
                    fromOnboarding = false
                )
            }
        }
    }

    /**
     * Offered options that are credit card types, upper-cased.
     */
    private fun buildOfferOptions() =
        args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.filter {
            // Keeps only entries equal to a lower-cased credit card enum name, so the offered
            // values must already be lower case. The name list is rebuilt for each entry.
            PaymentOption.PaymentOptionCreditCards.entries.map { it.name.lowercase(Locale.ROOT) }.contains(it)
        }?.map { it.uppercase(Locale.ROOT) } ?: emptyList()

    /**
     * Return a list of labels to be used by the payment method sheet.
     *
     * Offered types without a matching label are left out.
     */
    private fun getOfferedPaymentLabels(): List<String> {
        // Example: ["credit_card", "visa", "paypal", "googlepay"] maps to [add, add, paypal, null]
        // and filters to three labels. Google Pay gets no label, and the duplicate add labels
        // still make the count greater than one, so the sheet is used.
        return args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.map { offeredType ->
            when (offeredType) {
                "CREDIT_CARD".lowercase(Locale.ROOT) -> getString(R.string.adddbutton)
                in PaymentOption.PaymentOptionCreditCards.entries.map { it.name.lowercase(Locale.ROOT) } -> getString(
                    R.string.adddbutton
                )
                "PAYPAL".lowercase(Locale.ROOT) -> getString(R.string.paypalmethod)
                else -> null
            }
        }?.filterNotNull() ?: emptyList()
    }

    /**
     * True when one of the requests failed while none of the others is still loading.
     */
    private fun hasErrorWhileNotLoading(cards: Status?, wallets: Status?, user: Status?): Boolean {
        // Example: cards ERROR, wallets SUCCESS, user LOADING gives false, because a load is still
        // pending.
        if (cards == Status.ERROR && wallets != Status.LOADING && user != Status.LOADING) {
            return true
        }
        if (wallets == Status.ERROR && cards != Status.LOADING && user != Status.LOADING) {
            return true
        }
        if (user == Status.ERROR && wallets != Status.LOADING && cards != Status.LOADING) {
            return true
        }
        return false
    }

    private fun showLoadError() {
        setState(R.string.error_label)
        // Error state with the generic message and ghost icon; the status view's refresh then
        // reaches onRefresh through the RefreshHandler.
        paymentListBinding.statusViews.state = StatusViews.State.ERROR
        paymentListBinding.statusViews.showError(
            resources?.getString(R.string.generic_error),
            ContextCompat.getDrawable(
                activity as Context,
                R.drawable.ic_error_ghost
            )
        )
    }

    private fun refreshContent() {

        // A stored cards or wallets error is never re-rendered; a reload is started instead.
        if (hasLoadError()) {
            onRefresh()
            return
        }

        val cards = viewModel.state.value?.cards?.data
        val wallets = viewModel.state.value?.wallets?.data
        val user = viewModel.state.value?.user?.data
        val isGooglePayAllowed = viewModel.state.value?.isGooglePayAllowed
        // All four values must be present to render the cached state; any missing one starts a
        // full reload.
        if (cards != null && wallets != null && user != null && isGooglePayAllowed != null) {
            populateAdapter(cards, wallets, user.paypalId, isGooglePayAllowed)
            // Empty means no cards, no wallets and no PayPal id at once; Google Pay availability
            // does not count.
            if (cards.isEmpty() && wallets.isEmpty() && user.paypalId == null) {
                paymentListBinding.statusViews.state = StatusViews.State.EMPTY
            } else {
                paymentListBinding.statusViews.state = StatusViews.State.SUCCESS_LOAD
            }
        } else {
            onRefresh()
        }

    }

    /**
     * Looks only at cards and wallets, so a failed user load alone does not force a reload here.
     */
    private fun hasLoadError(): Boolean {
        return viewModel.state.value?.cards?.status == Status.ERROR
                || viewModel.state.value?.wallets?.status == Status.ERROR
    }

    private fun populateAdapter(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalEmail: Long?,
        isGooglePayEnabled: Boolean
    ) {

        // Made visible before data is set, so rows appear as soon as the adapter fields change.
        recyclerView.visibility = View.VISIBLE
        // In the edit-wallet and auto-reload flows wallet rows are never assigned, so wallets
        // cannot be picked as a payment there.
        if (!args.getBoolean("FROM_EDIT_WALLET") && !args.getBoolean(
                "KEY_FROM_EDIT_AUTO_RELOAD_WALLET"
            )
        ) {
            adapter.wallets = wallets ?: emptyList()
        }
        // Whether a warning is shown comes only from the DISABLE_GOOGLE_PAY arg, set by
        // newInstance.
        adapter.hasWarning = args.getBoolean("DISABLE_GOOGLE_PAY")
        adapter.cards = cards ?: emptyList()
        adapter.paypalId = paypalEmail
        adapter.showGooglePay = isGooglePayEnabled
    }

    private fun showContentIfLoaded(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalEmail: Long?,
        isGooglePayEnabled: Boolean
    ): Boolean {
        // Used after an error; if cards or wallets are null or empty, the adapter is left
        // untouched and false leads to the error view. Example: two cards with an empty wallet
        // list gives false.
        if (cards.isNullOrEmpty() || wallets.isNullOrEmpty()) {
            return false
        }
        populateAdapter(cards, wallets, paypalEmail, isGooglePayEnabled)
        return true
    }

    private fun initViews(binding: StatusListBinding) {
        setupAdapter()
        setupRecyclerView(binding)
    }

    private fun setupRecyclerView(binding: StatusListBinding) {
        recyclerView = binding.recyclerView
        // The status views act as the empty view, so an empty adapter shows them instead of a
        // blank list.
        recyclerView.layoutManager =
            LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.setEmptyView(binding.statusViews)
        recyclerView.checkIfEmpty()
        // Lets the status view's refresh action call onRefresh.
        binding.statusViews.refreshHandler = this


    }

    /**
     * Open so subclasses can supply another adapter. The SELECTED_METHOD arg is handed to the
     * adapter with the context.
     */
    open fun setupAdapter() {
        adapter = PaymentMethodAdapter(
            activity as Context,
            args.getParcelable("SELECTED_METHOD")
        )
        // The subscription is added to disposables, and each selection is routed by item type and
        // by the args flags.
        disposables += adapter.observable.subscribe { selection ->
            val wallet = viewModel.state.value?.wallets?.data?.firstOrNull()
            when (selection.type) {
                DisplayItemType.CARD -> {
                    // Auto-reload is checked before edit wallet, so a card picked with both flags
                    // set goes only to auto-reload.
                    if (args.getBoolean("KEY_FROM_EDIT_AUTO_RELOAD_WALLET")) {
                        val card = selection.data as Card
                        // An expired card opens its details instead of being chosen as a payment.
                        if (card.isExpired()) {
                            navigationHandler.openCardDetails(router, card.id)
                            return@subscribe
                        }
                        sharedEditWalletViewModel.setAutoReloadPayment(CardMethod(card))
                        sharedEditWalletViewModel.setAutoReload(true)
                        onBackPressed()
                        return@subscribe
                    }
                    if (args.getBoolean("FROM_EDIT_WALLET")) {
                        val card = selection.data as Card
                        if (card.isExpired()) {
                            navigationHandler.openCardDetails(router, card.id)
                            return@subscribe
                        }
                        sharedEditWalletViewModel.setEditWalletPayment(CardMethod(selection.data as Card))
                        sharedEditWalletViewModel.setCardEdited(true)
                        // In the manage-wallet flow the wallet is updated and the screen leaves
                        // after the update completes; without a loaded wallet the card is only
                        // marked edited and the screen stays.
                        if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                            if (wallet != null) {
                                updateWalletAndObserve(wallet, sharedEditWalletViewModel.getCard())
                            }
                            return@subscribe
                        }
                        onBackPressed()
                        return@subscribe
                    }
                    // During onboarding the card goes to the selected-payment model both as the
                    // payment method and as the selected card.
                    if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
                        paymentSharedViewModel.selectPaymentMethod(CardMethod(selection.data as Card))
                        paymentSharedViewModel.setSelectedCard(selection.data as Card)
                        onBackPressed()
                        return@subscribe
                    }
                    // With no flag set, tapping a card only opens its details.
                    navigationHandler.openCardDetails(router, (selection.data as Card).id)
                }
                DisplayItemType.WALLET -> {
                    val selectedWallet = selection.data as Wallet
                    navigationHandler.openWalletDetails(router, selectedWallet.id)
                }
                DisplayItemType.PAYPAL -> {
                    // Outside the two wallet flows, PayPal opens its details screen.
                    if (!args.getBoolean("FROM_EDIT_WALLET") && !args.getBoolean("KEY_FROM_EDIT_AUTO_RELOAD_WALLET")) {
                        navigationHandler.openPaypalDetails(router)
                        return@subscribe
                    }
                    // The edit-wallet and auto-reload checks below are separate ifs, so both run
                    // when both flags are set.
                    if (args.getBoolean("FROM_EDIT_WALLET")) {
                        sharedEditWalletViewModel.setEditWalletPayment(PayPalMethod(selection.data as Long))
                        sharedEditWalletViewModel.setCardEdited(true)
                        if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                            if (wallet != null) {
                                updateWalletAndObserve(wallet, sharedEditWalletViewModel.getCard())
                            }
                        } else {
                            onBackPressed()
                        }
                    }
                    if (args.getBoolean("KEY_FROM_EDIT_AUTO_RELOAD_WALLET")) {
                        sharedEditWalletViewModel.setAutoReloadPayment(PayPalMethod(selection.data as Long))
                        sharedEditWalletViewModel.setAutoReload(true)
                        onBackPressed()
                    }
                }
                // Google Pay is acted on only in the edit-wallet flow; elsewhere the tap is
                // ignored.
                DisplayItemType.GOOGLEPAY -> {
                    if (args.getBoolean("FROM_EDIT_WALLET")) {
                        sharedEditWalletViewModel.setEditWalletPayment(GooglePayMethod("1"))
                        sharedEditWalletViewModel.setCardEdited(true)
                        if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                            if (wallet != null) {
                                updateWalletAndObserve(wallet, sharedEditWalletViewModel.getCard())
                            }
                        } else {
                            onBackPressed()
                        }
                    }
                }
                else -> {}
            }
        }
    }

    override fun onRefresh() {
        // Starts all three loads; results arrive later through stateObserver, and
        // onViewStateChanged waits until none is loading.
        viewModel.loadCards()
        viewModel.loadWallets()
        viewModel.loadUser()
    }

    /**
     * A null item does nothing. After a successful update the wallets are fetched again, and the
     * screen leaves once that fetch succeeds or fails. If the selected-payment model is still
     * loading, it is first marked processing with no success.
     */
    private fun updateWalletAndObserve(wallet: Wallet, item: PaymentItem?) {
        if (item != null) {
            viewModel.updateWallet(
                wallet.id,
                item,
                wallet.autoRecharge,
                wallet.rechargeAmount
            ).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        viewModel.walletRepository.getWallets(true).observe(this) {
                            when (it.status) {
                                Status.SUCCESS, Status.ERROR -> {
                                    if (paymentSharedViewModel.loading.value == true) {
                                        paymentSharedViewModel.processing = true
                                        paymentSharedViewModel.setSuccess(false)
                                    }
                                    onBackPressed()
                                }
                                else -> {}
                            }
                        }
                    }
                    // A failed update shows the generic error and leaves at once, without
                    // re-fetching wallets.
                    Status.ERROR -> {
                        showGenericError()
                        onBackPressed()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun onViewStateChanged(viewState: CardListViewModel.CardListViewState) {
        // With no settled error, all three results must be SUCCESS to render. Example: cards
        // SUCCESS with wallets LOADING shows the loading state.
        if (!hasErrorWhileNotLoading(
                viewState.cards?.status,
                viewState.wallets?.status,
                viewState.user?.status
            )
        ) {
            if (viewState.cards?.status == Status.SUCCESS
                && viewState.wallets?.status == Status.SUCCESS
                && viewState.user?.status == Status.SUCCESS
            ) {
                val cards = viewState.cards.data
                val wallets = viewState.wallets.data
                val user = viewState.user.data
                populateAdapter(cards, wallets, user?.paypalId, viewState.isGooglePayAllowed)
                paymentListBinding.statusViews.state = StatusViews.State.SUCCESS_LOAD
                // Emptiness is checked on the adapter after population, so wallet rows kept from
                // earlier count in the edit flows.
                if (adapter.cards.isEmpty() && adapter.wallets.isEmpty() && adapter.paypalId == null) {
                    paymentListBinding.statusViews.state = StatusViews.State.EMPTY
                }
                return
            }
            paymentListBinding.statusViews.state = StatusViews.State.LOADING
            return
        }
        // After a settled error, whatever cards and wallets did load are still shown if both are
        // non-empty.
        val cards = viewState.cards?.data
        val wallets = viewState.wallets?.data
        val paypalId = viewState.user?.data?.paypalId
        if (!showContentIfLoaded(cards, wallets, paypalId, viewState.isGooglePayAllowed)) {
            showLoadError()
        }
    }

    companion object {
        /**
         * A null manage-wallet or auto-reload flag omits its key, and getBoolean then reads false,
         * so null and false act the same. A null offered list omits OFFER_PAYMENT_OPTIONS, which
         * makes the label and option helpers return empty lists and Google Pay not allowed.
         */
        fun newInstance(
            fromSetupProfileScreen: Boolean = false,
            fromEditWallet: Boolean = false,
            isFromManageWallet: Boolean? = false,
            isFromEditAutoReloadScreen: Boolean? = false,
            selectedMethod: PaymentItem?,
            offeredPaymentTypes: List<String>? = null,
            disableGooglePay: Boolean = false
        ): CardListController {

            val args = Bundle()
            args.apply {
                putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", fromSetupProfileScreen)
                putBoolean("FROM_EDIT_WALLET", fromEditWallet)
                putBoolean("DISABLE_GOOGLE_PAY", disableGooglePay)
                isFromManageWallet?.let { putBoolean("KEY_FROM_MANAGE_WALLET", it) }
                isFromEditAutoReloadScreen?.let {
                    putBoolean("KEY_FROM_EDIT_AUTO_RELOAD_WALLET", it)
                }
                putParcelable("SELECTED_METHOD", selectedMethod)
                // The offered types are put into a new ArrayList, because the Bundle stores string
                // lists only as ArrayList.
                offeredPaymentTypes?.let {
                    putStringArrayList(
                        "OFFER_PAYMENT_OPTIONS", ArrayList(
                            it
                        )
                    )
                }
            }
            return CardListController(args)
        }
    }
}
