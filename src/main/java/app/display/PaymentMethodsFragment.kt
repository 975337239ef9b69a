/*
 * Lists the user's saved payment methods (cards, wallets, PayPal, Google Pay) during checkout and
 * records the one the user taps. newInstance packs the zone, quote, accepted card types, allowed
 * option names, wallet ids and flags, the item to highlight and a purchase-wallet flag into the
 * args Bundle, and every later step reads from that Bundle. onCreated must run before
 * onViewCreated, because onViewCreated uses the two activity-scoped view models it fetches. Wallet
 * and card loads are merged into one status stream that fills the adapter. A tap stores the choice
 * in the shared view model and pops this screen.
 */
package app.display

import extensions.addTo
import navigation.MainNavigationEventHandler
import app.binding.StatusToolbarListBinding
import app.format.OptionsBottomSheet
import app.format.OptionsViewModel
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import paymentmethod.CardMethod
import paymentmethod.GooglePayMethod
import paymentmethod.PayPalMethod
import paymentmethod.WalletMethod
import app.scroll.ScrollListener
import com.google.android.material.appbar.MaterialToolbar
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.utils.viewBinding
import ui.base.BaseFragment
import payment.PaymentItem
import analytics.Analytics
import java.util.ArrayList
import javax.inject.Inject

/**
 * Implements StatusViews.RefreshHandler so the retry action on the error view calls onRefresh,
 * which rebuilds the merged data stream.
 */
class PaymentMethodsFragment
constructor(args: Bundle) : BaseFragment(args), StatusViews.RefreshHandler {

    companion object {
        /**
         * A null acceptedCardTypesFromQuote or paymentOptions leaves that key absent, so the later
         * getString or getStringArrayList returns null. Null wallets or walletFlags are stored as
         * null arrays, which setupPayments passes on to the adapter as null lists.
         */
        fun newInstance(
            zoneId: Long,
            quoteId: Long,
            acceptedCardTypesFromQuote: String?,
            paymentOptions: List<String>?,
            wallets: List<Long>?,
            walletFlags: List<Boolean>?,
            selectedPaymentMethodItemToHighlight: PaymentItem?,
            isFromPurchaseWallet: Boolean
        ): PaymentMethodsFragment {
            val args = Bundle()
            args.putLong("ZONE_ID", zoneId)
            args.putLong("QUOTE_ID", quoteId)
            if (acceptedCardTypesFromQuote != null) args.putString(
                "ACCEPTED_CARD_TYPES_FROM_QUOTE",
                acceptedCardTypesFromQuote
            )
            if (paymentOptions != null) args.putStringArrayList(
                "PAYMENT_OPTIONS",
                ArrayList(
                    paymentOptions
                )
            )
            args.putLongArray("USER_WALLETS", wallets?.toLongArray())
            args.putBooleanArray("WALLET_FLAGS", walletFlags?.toBooleanArray())
            args.putParcelable("SELECTED_METHOD", selectedPaymentMethodItemToHighlight)
            args.putBoolean("FROM_PURCHASE_WALLET", isFromPurchaseWallet)

            return PaymentMethodsFragment(args)
        }
    }


    override val screenName = "select_payment"

    @Inject
    lateinit var viewModel: PaymentViewModel
    // Fetched from the host activity's store in onCreated. The options bottom sheet posts its
    // chosen title id here, so the sheet and this fragment see the same instance.
    private lateinit var bottomSheetOptionsListViewModel: OptionsViewModel
    // Also activity-scoped. It carries the chosen method to the screen that opened this list, and
    // its processing flag is checked on view creation.
    private lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    private val binding: StatusToolbarListBinding by viewBinding(
        StatusToolbarListBinding::bind
    )


    // Assigned inside the source callbacks in observeData before the merged status is emitted, so
    // handleResourceStatus reads the list that arrived with that status.
    private lateinit var wallets: List<Wallet>
    private lateinit var cards: List<Card>
    private lateinit var adapter: PaymentMethodAdapter
    // Each option's title string id doubles as its result id: onBottomSheetResult matches on these
    // same two ids.
    private val bottomSheetOptions = arrayListOf(
        OptionsBottomSheet.Option(R.drawable.ic_add_card, R.string.add_payment_title),
        OptionsBottomSheet.Option(R.drawable.ic_money, R.string.wallet_add_title)
    )
    // Counts SUCCESS statuses from the merged wallet and card sources. observeData resets it to 0
    // each time the sources are rebuilt.
    private var loadCount: Int = 0

    // Result of PaymentActionResolver for the add button; each value maps to exactly one branch in
    // onMenuItemClick.
    enum class PaymentAction {
        ADD_CARD,
        ADD_WALLET,
        SHOW_OPTIONS,
        SHOW_ERROR
    }
    // A single observer instance is handed to reObserve on every observeData call.
    private val resourceObserver = Observer<Resource<Any>> { handleResourceStatus(it) }
    private val bottomSheetObserver = Observer<Int> {
        onBottomSheetResult(it)
    }

    // Any id other than the two option titles is ignored.
    private fun onBottomSheetResult(result: Int) {
        when(result) {
            R.string.add_payment_title -> {
                openAddCard()
            }
            R.string.wallet_add_title -> {
                openAddWallet()
            }
        }
    }

    // The accepted card types are null when newInstance received none.
    private fun openAddCard() {
        navigationHandler.showAddCard(
            router,
            acceptedCardTypes = args.getString("ACCEPTED_CARD_TYPES_FROM_QUOTE"),
            fromCheckout = true
        )
    }

    private fun openAddWallet() {
        navigationHandler.showAddWallet(
            router,
            args.getLong("QUOTE_ID"),
            this,
            true
        )
    }

    // In the purchase-wallet flow the add button always opens add card. Otherwise the allowed
    // option names are matched in lowercase against "wallet", "offer" and each credit-card enum
    // name. For example, the options ["wallet"] give wallet true, offer-or-wallet true and card
    // false, and those three flags go to the resolver. If PAYMENT_OPTIONS is absent, nothing
    // opens, but the click is still reported as handled.
    private fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_add_item -> {
                if(args.getBoolean("FROM_PURCHASE_WALLET")){
                    openAddCard()
                }else{
                    var addWalletSelected = false
                    var addCreditCardSelected = false
                    var addOfferSelected = false
                    val optionAvailable = args.getStringArrayList("PAYMENT_OPTIONS")

                    optionAvailable?.let { options ->
                        if (options.contains("WALLET".lowercase())){
                            addWalletSelected = true
                        }
                        if(options.contains("OFFER".lowercase())){
                            addOfferSelected = true
                        }

                        // Once one card enum name matches, the flag stays true, so a single
                        // allowed card type is enough.
                        PaymentOption.PaymentOptionCreditCards.values().map {
                            if(!addCreditCardSelected){
                                addCreditCardSelected = options.contains(it.name.lowercase())
                            }
                        }

                        when(PaymentActionResolver.resolve(
                            addWalletSelected,
                            (addOfferSelected || addWalletSelected),
                            addCreditCardSelected,
                            )){
                            PaymentAction.ADD_CARD -> {
                                openAddCard()
                            }
                            PaymentAction.ADD_WALLET -> {
                                openAddWallet()
                            }
                            PaymentAction.SHOW_OPTIONS -> {
                                showBottomSheet(bottomSheetOptions)
                            }
                            PaymentAction.SHOW_ERROR -> {
                                showError(R.string.dialog_something_went_wrong)
                            }
                        }
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Subscribes to taps from the adapter and routes them by item type. Expired cards open the
    // update screen, and wallets with an error open the wallet screen; neither is selected. Every
    // other handled type is stored in the shared view model, and then the screen closes.
    private fun setupPayments() {
        observeData()

        val context = activity as Context
        val selectedPayment = args.getParcelable<PaymentItem>("SELECTED_METHOD")
        adapter = PaymentMethodAdapter(context, selectedPayment)

        disposables.addTo(
            adapter.observable
                .subscribe {
                    when(it.type) {
                        PaymentMethodAdapter.DisplayItem.DisplayItemType.CARD -> {
                            val card = it.data as Card

                            // The tap is rerouted here, so no selection is stored and the screen
                            // stays in the back stack.
                            if (card.isExpired()) {
                                navigationHandler.showUpdateCard(router, card.id)
                                return@subscribe
                            }

                            paymentSharedViewModel.setSelectedCard(card)
                            paymentSharedViewModel.selectPaymentMethod(CardMethod(card))
                            setResultOk()
                        }
                        PaymentMethodAdapter.DisplayItem.DisplayItemType.WALLET -> {
                            val wallet = it.data as Wallet
                            // A wallet item that carries a warning (its error) opens the wallet screen
                            // instead of being selected, and no result is set.
                            val isNotConnected = it.error != null
                            if (isNotConnected) {
                                navigationHandler.showWallet(
                                    router,
                                    wallet.id
                                )
                                return@subscribe
                            }
                            paymentSharedViewModel.updateWallet(wallet)
                            paymentSharedViewModel.selectPaymentMethod(WalletMethod(wallet))
                            setResultOk()
                        }
                        PaymentMethodAdapter.DisplayItem.DisplayItemType.PAYPAL -> {
                            paymentSharedViewModel.selectPaymentMethod(PayPalMethod(0L))
                            setResultOk()
                        }
                        PaymentMethodAdapter.DisplayItem.DisplayItemType.GOOGLEPAY -> {
                            paymentSharedViewModel.selectPaymentMethod(GooglePayMethod(""))
                            setResultOk()
                        }
                        else -> {}
                    }
                }
        )

        // Flags, allowed types and wallet ids come straight from the args. Each may be null when
        // newInstance received null.
        adapter.flags = args.getBooleanArray("WALLET_FLAGS")?.toList()
        adapter.setAllowedTypes(args.getStringArrayList("PAYMENT_OPTIONS"))
        adapter.setWalletIds(args.getLongArray("USER_WALLETS")?.toList())

        // Uses the zone id set in onViewCreated before setupPayments runs. Values with null data
        // are skipped, so a loading state does not reach the adapter.
        viewModel.getZone().observe(this) { listResource ->
            if(listResource?.data != null){
                adapter.setZone(listResource.data)
            }
        }

        // In the purchase-wallet flow, PayPal shows as selected when the allowed options contain
        // the lowercased PAYPAL type name. Otherwise the user must be loaded, and it depends on
        // whether paypalId is set. Only SUCCESS statuses are used for this.
        if(args.getBoolean("FROM_PURCHASE_WALLET")){
            adapter.setPayPalSelected(args.getStringArrayList("PAYMENT_OPTIONS")?.contains(
                PaymentMethodAdapter.DisplayItem.DisplayItemType.PAYPAL.toString().lowercase()
            ) == true)
        } else {
            viewModel.getUser(true).observe(this) { resource ->
                if (resource.status != Status.SUCCESS) {
                    return@observe
                }

                val user = resource.data
                adapter.setPayPalSelected(user?.paypalId != null)
            }
        }
    }

    // The recycler shows statusViews when it has no items, and the scroll listener is given the
    // toolbar and the host activity.
    private fun setupRecycler(view: View) {

        val recycler = binding.recyclerView
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.setEmptyView(binding.statusViews)


        val toolbar = binding.toolbar
        recycler.addOnScrollListener(
            ScrollListener(
                toolbar,
                activity as Activity
            )
        )
    }

    // Calls the base-class setupToolbar overload with a back button, then inflates and wires the
    // add menu.
    private fun setupToolbar(view: View) {

        val toolbar = binding.toolbar
        setupToolbar(toolbar, showBack = true)
        onCreateToolbar(toolbar)
    }

    // Each source stores its list (null data becomes an empty list) and re-emits only its status,
    // with no data. The observer therefore sees one status per update from either source. A null
    // resource from either source is passed through as null, and handleResourceStatus ignores it.
    // For example, wallets SUCCESS followed by cards SUCCESS gives loadCount 1 and then 2.
    private fun observeData() {
        loadCount = 0

        val listObserver = MediatorLiveData<Resource<Any>>()

        listObserver.addSource(viewModel.getWallets()) { resource ->
            if (resource != null) {
                wallets = resource.data ?: emptyList()
                listObserver.value = Resource(resource.status, null, null, null)
            } else {
                listObserver.value = null
            }
        }

        listObserver.addSource(viewModel.getCards()) { resource ->
            if (resource != null) {
                cards = resource.data ?: emptyList()
                listObserver.value = Resource(resource.status, null, null, null)
            } else {
                listObserver.value = null
            }
        }

        listObserver.reObserve(this, resourceObserver)

    }

    // The chosen option returns through OptionsViewModel.selection, which is observed in
    // onViewCreated, not through a return value.
    private fun showBottomSheet(options: ArrayList<OptionsBottomSheet.Option>) {
        OptionsBottomSheet.newInstance(options).show(
            (activity as AppCompatActivity).supportFragmentManager,
            "bottom sheet"
        )
    }

    // On SUCCESS, the empty check runs after any fill, so an empty adapter ends in EMPTY even when
    // SUCCESS_LOAD was just set. This also applies on the first success. On ERROR, only the cards
    // are cleared, and the error view gets this fragment as its retry handler. A null status falls
    // through to the else branch and changes nothing.
    private fun handleResourceStatus(resource: Resource<*>?) {

        when (resource?.status) {
            Status.SUCCESS -> {

                // The list is filled from the second successful load on.
                loadCount++
                if (loadCount > 1) {
                    binding.statusViews.state = StatusViews.State.SUCCESS_LOAD
                    adapter.setCards(cards)
                    adapter.setWallets(wallets)
                }

                if (adapter.itemCount <= 0) {
                    binding.statusViews.state = StatusViews.State.EMPTY
                }

            }
            Status.ERROR -> {

                showError(R.string.yg_cards_failed_to_load)
                adapter.setCards(emptyList())


                binding.statusViews.state = StatusViews.State.ERROR
                binding.statusViews.setMessage(
                    resources?.getString(R.string.sc_error_generic),
                    ContextCompat.getDrawable(activity as Context, R.drawable.ic_emoji_sad)
                )

                binding.statusViews.setRefreshHandler(this)

            }
            Status.LOADING -> {

                binding.statusViews.state = StatusViews.State.LOADING

            }
            else -> {}
        }
    }


    // Because loadCount is reset, two successful loads are needed again before the list is
    // refilled.
    override fun onRefresh() {
        observeData()
    }

    // region Fragment

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The title is shown only in the purchase-wallet flow.
        binding.titleText.visibility = if(args.getBoolean("FROM_PURCHASE_WALLET")) View.VISIBLE else View.GONE
        // This must precede setupPayments, which calls getZone.
        viewModel.setZoneId(args.getLong("ZONE_ID"))

        bottomSheetOptionsListViewModel.selection.observe(
            this,
            bottomSheetObserver
        )

        // When the shared processing flag is set at view creation, it is cleared and the screen
        // pops at once without loading the list.
        paymentSharedViewModel.run {
            if (processing) {
                processing = false
                setResultOk()
            }
        }

        // Order matters: setupPayments creates the adapter that setupRecycler attaches, so
        // swapping them would touch an uninitialized lateinit field.
        setupToolbar(view)

        setupPayments()
        setupRecycler(view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {

        // Inflated unattached. The binding delegate binds this layout's views, so it must contain
        // the views StatusToolbarListBinding expects.
        val view = inflater.inflate(R.layout.activity_payment_methods, container, false)
        return view

    }

    /** The choice is made: back to the screen that opened the list (checkout), which shows it. */
    private fun setResultOk() {
        // Callers store the choice in paymentSharedViewModel before calling this, which is how the
        // opener learns it; the pop itself carries no data.
        router.popController(this)
    }

    // Both view models come from the host activity's store, so with no activity an exception is
    // thrown. The shared one uses the injected viewModelFactory, so injection must already have
    // happened here.
    override fun onCreated() {
        super.onCreated()
        Analytics.register(this)
        bottomSheetOptionsListViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).run {
                get(OptionsViewModel::class.java)
            }
        } ?: throw Exception("Invalid Activity")
        paymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(
                SelectedPaymentSharedViewModel::class.java
            )
        } ?: throw Exception("Invalid Activity")
    }

    // The add icon is tinted only when it exists, and menu clicks go to onMenuItemClick.
    private fun onCreateToolbar(toolbar: MaterialToolbar) {
        toolbar.inflateMenu(R.menu.menu_add_card_ignored)
        val item = toolbar.menu.findItem(R.id.menu_add_item).icon
        item?.setTint(ContextCompat.getColor(activity as Context, R.color.icon))
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick)
    }

    // endregion Fragment

}
