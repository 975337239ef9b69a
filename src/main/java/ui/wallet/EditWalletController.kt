/*
 * Drives the screen for editing one stored wallet. It loads the wallet by the WALLET_ID argument,
 * binds balance, payment method, reload amount and reload source into the view, and on submit
 * sends the picked payment item and charge option to updateWallet. Picks made on the payment
 * selection screens come back through the activity-scoped SharedEditWalletViewModel, and its
 * auto-reload and card-edited flags decide whether those picks or the wallet's own data are shown.
 * Every backend call returns a Resource stream watched with reObserve: LOADING turns on the submit
 * spinner, ERROR shows a generic error, and a successful write is followed by getWallets(true).
 * The selected charge option is kept in the view model; the reload sheet writes it through
 * ChargeOptionSelected and reads it through ReloadAmountConfig.
 */
package ui.wallet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import analytics.Analytics
import messages.UiMessage as ErrorMessages
import paymentui.PaymentDisplayMode
import app.format.formatRoundedPrice
import payment.PaymentItem
import payment.PaymentItemHelper
import paymentmethod.CardMethod
import paymentmethod.PayPalMethod
import app.reload.reloadAmountPickerSheet
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.getAutoReloadPaymentSelectorItem
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.wallet.getPaymentSelectorItem
import io.parking.core.databinding.ViewEditWalletBinding
import io.parking.core.utils.viewBinding
import javax.inject.Inject
import ui.base.BaseFragment
import navigation.MainNavigationEventHandler

class EditWalletController(args: Bundle) : BaseFragment(args) {

    /**
     * Returned as screenName; nothing in this class changes it.
     */
    private var trackingName = "edit_wallet"

    override val screenName: String
        get() = trackingName

    /**
     * Public because ChargeOptionSelected and ReloadAmountConfig read and set the selected charge
     * option through it.
     */
    @Inject lateinit var viewModel: EditWalletViewModel
    @Inject lateinit var navHandler: MainNavigationEventHandler

    /**
     * Assigned in onAttach from the activity's ViewModelProvider, so it is shared with other
     * screens in the same activity; reading it before onAttach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel
    /**
     * When true, bindWalletDetails opens the reload amount sheet as soon as the wallet is bound;
     * showReloadAmountSheet sets it to true and its reset lambda sets it back to false.
     */
    private var fromOpenSession = args.getBoolean("FROM_OPEN_SESSION", false)
    private val editWalletBinding by viewBinding(ViewEditWalletBinding::bind)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_edit_wallet, container, false)
    }

    /**
     * sharedEditWalletViewModel must be assigned before the wallet is observed, because
     * onWalletLoaded leads to bindAutoReloadSelector and bindPaymentMethod, which both read it.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        val toolbar = editWalletBinding.toolbar
        setupToolbar(toolbar)

        editWalletBinding.autoreloadHeader.text = view.resources.getString(R.string.autoreload_options_title)
        // The title over the payment selector depends on isAutoReloadAvailable, the same check
        // that shows or hides the auto-reload selector.
        editWalletBinding.paymentSelector.paymentTypeLabel = (
            if (viewModel.isAutoReloadAvailable()) {
                getString(R.string.android_payment_title_with_paypal)
            } else {
                getString(R.string.android_payment_title_without_paypal)
            }
        )

        // With no activity this throws, and a host that is not a FragmentActivity fails at the
        // cast, so the screen can only attach inside a FragmentActivity.
        activity?.let { act ->
            sharedEditWalletViewModel =
                ViewModelProvider(act as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        } ?: run {
            throw Exception("Invalid Activity")
        }

        // Bundle.getLong gives 0 when WALLET_ID is absent; newInstance always puts it.
        val walletId = args.getLong("WALLET_ID")
        reObserve(viewModel.getWallet(walletId), this, ::onWalletLoaded)

        editWalletBinding.submitWrapper.button?.setOnClickListener { view ->
            onSubmitClick(view)
        }
    }

    /**
     * The shared flags are cleared first, so any later rebind falls back to the wallet's own
     * reload and payment data instead of the shared picks.
     */
    private fun onSubmitClick(view: View) {
        clearSharedFlags()

        // With no payment item, a dialog built from the select_location string is shown and
        // nothing is sent.
        if (editWalletBinding.paymentSelector.paymentItem == null) {
            val location = resources?.getString(R.string.select_location) ?: ""
            showDialog(ErrorMessages.create(location))
            return
        } else {
            editWalletBinding.paymentSelector.paymentItem?.let {
                // autoReload is true exactly when a charge option is selected, and chargeAmount is
                // that option's value; for example an option with value 20 sends autoReload true
                // and chargeAmount 20, while no option sends false and null.
                val reloadAfterAmount = viewModel.getSelectedChargeOption() != null
                val chargeAmount = viewModel.getSelectedChargeOption()?.value
                reObserve(viewModel.updateWallet(walletId = args.getLong("WALLET_ID"), paymentItem = it, autoReload = reloadAfterAmount, chargeAmount = chargeAmount), this, ::onChargeResult)
            }
        }
    }

    /**
     * On success the wallet list is refetched and the screen closes once that refetch ends in
     * SUCCESS or ERROR; its LOADING leaves the spinner running. A failed update keeps the screen
     * open.
     */
    private fun onChargeResult(walletResource: Resource<*>) {
        when (walletResource.status) {
            Status.SUCCESS -> {
                reObserve(viewModel.getWalletRepository().getWallets(true), this) { resource ->
                    when (resource.status) {
                        Status.SUCCESS, Status.ERROR -> {
                            editWalletBinding.submitWrapper.setLoading(false)
                            closeController()
                        }
                        else -> {}
                    }
                }
            }
            Status.ERROR -> {
                showGenericError()
                editWalletBinding.submitWrapper.setLoading(false)
            }
            Status.LOADING -> {
                editWalletBinding.submitWrapper.setLoading(true)
            }
        }
    }

    /**
     * SUCCESS binds the wallet and may link reload sources; ERROR still binds when data is present
     * and only closes the screen when there is none. Only the SUCCESS path links reload sources.
     */
    private fun onWalletLoaded(walletResource: Resource<*>) {
        when (walletResource.status) {
            Status.SUCCESS -> {
                editWalletBinding.submitWrapper.setLoading(false)
                val wallet = walletResource.data as Wallet?
                if (wallet != null) {
                    bindWallet(editWalletBinding, wallet)
                    // With EV charging or gated parking on and no reload source set yet,
                    // link the wallet's card and PayPal account as reload sources.
                    val flags = viewModel.getSettingsRepository().getFeatureFlags()
                    // obriNixEnabled is nullable here, and null counts as off.
                    val showsAutoreload = flags.evChargingEnabled || flags.obriNixEnabled == true
                    // A wallet that already has a reload selector item is left alone, so the
                    // linking below runs at most until the backend reports a reload source.
                    val hasNewAutoreload = wallet.getAutoReloadPaymentSelectorItem() != null
                    // A wallet with both a card and a PayPal id sends two setReloadMethod calls,
                    // and each result is handled by its own callback.
                    if (showsAutoreload && !hasNewAutoreload) {
                        if (wallet.card != null) {
                            wallet.card?.let { card ->
                                reObserve(
                                    viewModel.setReloadMethod(
                                        walletId = wallet.id,
                                        cardId = card.id,
                                        paymentType = null
                                    ),
                                    this,
                                    ::onReloadCardResult
                                )
                            }
                        }
                        if (wallet.paypal_id != null) {
                            reObserve(
                                viewModel.setReloadMethod(
                                    walletId = wallet.id,
                                    cardId = null,
                                    paymentType = "paypal".lowercase()
                                ),
                                this,
                                ::onPaypalResult
                            )
                        }
                    }
                }
            }
            Status.ERROR -> {
                editWalletBinding.submitWrapper.setLoading(false)
                val wallet = walletResource.data as Wallet?
                if (wallet != null) {
                    bindWallet(editWalletBinding, wallet)
                } else {
                    closeController()
                    showGenericError()
                }
            }
            Status.LOADING -> {
                editWalletBinding.submitWrapper.setLoading(true)
            }
        }
    }

    /**
     * A successful link refetches the wallet list; onReloadCardDone has an empty body, so the
     * refetch only updates what the repository holds and the screen is not rebound here.
     */
    private fun onReloadCardResult(walletResource: Resource<*>) {
        when (walletResource.status) {
            Status.SUCCESS -> {
                reObserve(viewModel.getWalletRepository().getWallets(true), this, ::onReloadCardDone)
            }

            Status.ERROR -> {
                showGenericError()
            }
            else -> {}
        }
    }

    private fun onReloadCardDone(resource: Resource<*>) {
    }

    /**
     * Same flow as onReloadCardResult for the PayPal link; onPaypalDone has an empty body.
     */
    private fun onPaypalResult(walletResource: Resource<*>) {
        when (walletResource.status) {
            Status.SUCCESS -> {
                reObserve(viewModel.getWalletRepository().getWallets(true), this, ::onPaypalDone)
            }
            Status.ERROR -> {
                showGenericError()
            }
            else -> {}
        }
    }

    private fun onPaypalDone(resource: Resource<*>) {
    }

    /**
     * Details are bound before the payment method, so when the shared card was edited or the
     * default card loads, bindPaymentMethod overwrites the selector item set by bindWalletDetails.
     * Where viewModel.getWallet returns the stream observed in onAttach, the last line stops
     * further wallet emissions from rebinding the view.
     */
    private fun bindWallet(binding: ViewEditWalletBinding, wallet: Wallet) {
        bindWalletDetails(binding, wallet)
        bindAutoReloadSelector(binding, wallet)
        bindPaymentMethod(binding, wallet)
        bindToolbar(wallet)
        viewModel.getWallet(args.getLong("WALLET_ID")).removeObservers(this)
    }

    private fun bindAutoReloadSelector(
        binding: ViewEditWalletBinding,
        wallet: Wallet
    ) {
        // The wallet's own reload item; it is shown unless an auto-reload pick waits in the shared
        // view model.
        val reloadSelectorItem = wallet.getAutoReloadPaymentSelectorItem()

        binding.autoReloadPaymentSelector.visibility =
            if (viewModel.isAutoReloadAvailable()) View.VISIBLE else View.GONE

        val isEvPayEnabled = viewModel.getSettingsRepository().getFeatureFlags().evChargingEnabled
        binding.autoReloadPaymentSelector.updatePaymentItem(reloadSelectorItem, isEvPayEnabled)

        // getPaypal returns a PaymentItem of any type; the code below matches it by its class and
        // type, not only PayPal.
        val sharedReloadParamter = sharedEditWalletViewModel.getPaypal()
        sharedReloadParamter?.let {
            // The shared pick wins only while the auto-reload flag is set; it is also pushed to
            // the backend through syncReloadSource.
            if (sharedEditWalletViewModel.isAutoReload()) {
                syncReloadSource(wallet, it)
                // A Google Pay pick is still passed to syncReloadSource, but the selector shows no
                // item for it.
                val reloadItem = if (it.type != PaymentItem.PaymentItemType.GOOGLEPAY) it else null
                binding.autoReloadPaymentSelector.updatePaymentItem(reloadItem, isEvPayEnabled)
            } else {
                binding.autoReloadPaymentSelector.updatePaymentItem(reloadSelectorItem, isEvPayEnabled)
            }
        } ?: run {
            binding.autoReloadPaymentSelector.updatePaymentItem(reloadSelectorItem, isEvPayEnabled)
        }
        binding.autoReloadPaymentSelector.setOnClickListener { view ->
            openAutoReloadPicker(wallet, view)
        }
    }

    /**
     * Opens payment selection in reload-card mode with free parking shown, preselecting the
     * wallet's current reload item and limited to the offer's accepted types.
     */
    private fun openAutoReloadPicker(
        wallet: Wallet,
        view: View
    ) {
        navHandler.showPaymentSelection(
            router = router,
            controller = this,
            editReloadCard = true,
            selectedCard = wallet.getAutoReloadPaymentSelectorItem(),
            allowedPaymentTypes = getAllAcceptedOfferPaymentTypes(wallet),
            showFreeParking = true
        )
    }

    private fun bindPaymentMethod(
        binding: ViewEditWalletBinding,
        wallet: Wallet
    ) {
        // The shared card is used only while isCardEdited is true, and it also replaces the icon
        // and text that bindWalletDetails set on the wallet card.
        val sharedPaymentParameter = sharedEditWalletViewModel.getCard()
        if (sharedPaymentParameter != null && sharedEditWalletViewModel.isCardEdited()) {
            binding.paymentSelector.paymentItem = sharedPaymentParameter
            binding.selectedPaymentCard.paymentTypeIcon.setImageDrawable(
                sharedPaymentParameter.getIcon(
                    activity as Context
                )
            )
            binding.selectedPaymentCard.paymentTypeText.text =
                sharedPaymentParameter.displayText(
                    PaymentDisplayMode.SHORT,
                    activity as Context
                )
        } else {
            // Otherwise the card list is loaded and, on SUCCESS, the default card is set only if
            // the offer accepts its type; for example a default VISA on an offer accepting only
            // MASTERCARD sets nothing, and the selector keeps its earlier item.
            reObserve(viewModel.getCards(), this) { cardListResource ->
                when (cardListResource.status) {
                    Status.SUCCESS -> {
                        val list = cardListResource.data as List<Card>?
                        list?.let {
                            // The id filter leaves at most the default card, so firstOrNull yields
                            // it or null.
                            val card = it
                                .filter { card -> wallet.offer.acceptedCards.contains(card.type) }
                                .filter { card -> card.id == viewModel.getDefaultCardId() }
                                .firstOrNull()
                            card?.let {
                                binding.paymentSelector.paymentItem = CardMethod(it)
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        binding.paymentSelector.setOnClickListener { view ->
            openPaymentSelector(wallet, view)
        }
    }

    /**
     * Opens payment selection in payment-method mode, preselecting the wallet's current payment
     * item.
     */
    private fun openPaymentSelector(
        wallet: Wallet,
        view: View
    ) {
        navHandler.showPaymentSelection(
            router = router,
            controller = this,
            paymentMethod = true,
            selectedCard = getPaymentSelectorItem(wallet),
            allowedPaymentTypes = getAllAcceptedOfferPaymentTypes(wallet)
        )
    }

    private fun bindToolbar(wallet: Wallet) {
        toolbarView()?.apply {
            // Clearing before inflating keeps rebinds from adding the menu items a second time.
            menu.clear()
            inflateMenu(R.menu.menu_edit_wallet)
            menu.findItem(R.id.menu_item_wallet_delete).icon?.let { tintIcon ->
                tintIcon.setTint(ContextCompat.getColor(activity as Context, R.color.jp_drop_red))
            }
            setOnMenuItemClickListener { item ->
                onMenuItemClick(wallet, item)
            }
        }
    }

    /**
     * Both handled items return true to consume the click; any other item goes to
     * super.onOptionsItemSelected.
     */
    private fun onMenuItemClick(
        wallet: Wallet,
        item: MenuItem
    ) = when (item.itemId) {
        R.id.menu_item_wallet_transactions -> {
            navHandler.openWalletTransactions(router, wallet.id, wallet.offer.currency)
            true
        }
        R.id.menu_item_wallet_delete -> {
            // The offer currency is passed as the display name for the delete dialog.
            navHandler.showDeleteWallet(
                router = router,
                walletId = wallet.id,
                displayName = wallet.offer.currency
            )
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Fills the wallet card (offer name, balance, background, payment icon and text), the payment
     * selector and the deposit amount button.
     */
    private fun bindWalletDetails(binding: ViewEditWalletBinding, wallet: Wallet) {
        val paymentItem = getPaymentSelectorItem(wallet)

        binding.selectedPaymentCard.offerName.text = wallet.offer.name
        binding.selectedPaymentCard.balanceText.text =
            formatRoundedPrice(
                wallet.balance,
                wallet.offer.currency,
                binding.root.context
            )
        binding.selectedPaymentCard.cardBackground.visibility = View.VISIBLE
        // Offers whose name starts with "greenp" get their own card background.
        val offerName = wallet.offer.name
        when {
            offerName.startsWith("greenp", ignoreCase = true) ->
                binding.selectedPaymentCard.cardBackground.setImageResource(R.drawable.jp_logo_green)
            else ->
                binding.selectedPaymentCard.cardBackground.setImageResource(R.drawable.jp_ic_credit_card_green)
        }

        binding.selectedPaymentCard.paymentTypeIcon.setImageDrawable(
            paymentItem?.getIcon(
                activity as Context
            )
        )
        var paymentTypeLabel =
            paymentItem?.displayText(
                PaymentDisplayMode.SHORT,
                activity as Context
            )
        // Content descriptions are set only when the item has paymentData; otherwise they keep
        // their previous values.
        if (paymentItem != null && paymentItem.paymentData != null) {
            val description = PaymentItemHelper.describe(paymentItem, binding.root.context)
            binding.selectedPaymentCard.paymentTypeIcon.contentDescription = description
            binding.selectedPaymentCard.paymentTypeText.contentDescription = description
        }
        binding.selectedPaymentCard.paymentTypeText.text = paymentTypeLabel

        binding.paymentSelector.paymentItem = paymentItem

        // The option is seeded from rechargeAmount only when none is selected, so a pick from the
        // sheet survives rebinding. With rechargeAmount 25 and options valued 10, 25 and 50, the
        // one valued 25 is chosen; with no match it stays null.
        if (viewModel.getSelectedChargeOption() == null) {
            val chargeOption =
                wallet.offer.chargeOptions.firstOrNull { it -> it.value == wallet.rechargeAmount }
            viewModel.setSelectedChargeOption(chargeOption)
        }
        // The button shows the selected option's fee, which can differ from its value; with no
        // option it falls back to rechargeAmount.
        binding.depositAmountButton.amountText.text =
            formatRoundedPrice(
                viewModel.getSelectedChargeOption()?.fee ?: wallet.rechargeAmount,
                wallet.offer.currency,
                binding.root.context
            )

        // Also true after showReloadAmountSheet until its reset lambda runs, so a rebind in that
        // window opens the sheet again.
        if (fromOpenSession) {
            showReloadAmountSheet(binding.root.context, wallet, binding)
        }

        binding.depositAmountButton.root.setOnClickListener {
            onBalanceClick(wallet, binding, it)
        }
    }

    private fun onBalanceClick(
        wallet: Wallet,
        binding: ViewEditWalletBinding,
        it: View
    ) {
        showReloadAmountSheet(it.context, wallet, binding)
    }

    private fun showReloadAmountSheet(
        context: Context,
        wallet: Wallet,
        binding: ViewEditWalletBinding
    ) {
        // Set before the sheet is built so a rebind while the sheet is up still sees it; the
        // lambda passed next sets it back to false.
        fromOpenSession = true
        // ChargeOptionSelected receives the picked index and ReloadAmountConfig sets up the
        // sheet's options and preselection.
        val reloadSheet = reloadAmountPickerSheet(
            context,
            ChargeOptionSelected(wallet, binding, context, this),
            { fromOpenSession = false },
            ReloadAmountConfig(wallet, this)
        )
        reloadSheet.show()
    }

    /**
     * Pushes a shared auto-reload pick to the backend only when it differs from what the wallet
     * has; items that are neither CardMethod nor PayPalMethod send nothing.
     */
    private fun syncReloadSource(
        wallet: Wallet,
        it: PaymentItem
    ) {
        when (it) {
            is CardMethod -> {
                // Example: reload id 12 and a picked card with cardId 12 send nothing; cardId 15
                // sends a request for card 15, and a null cardId sends nothing.
                if (wallet.reload?.id != it.paymentData?.cardId) {
                    val cardId = it.paymentData?.cardId
                    cardId?.let {
                        reObserve(
                            viewModel.setReloadMethod(
                                walletId = args.getLong("WALLET_ID"),
                                cardId = it.toLong(),
                                paymentType = null
                            ),
                            this,
                            ::onReloadCardUpdated
                        )
                    }
                }
            }
            is PayPalMethod -> {
                // PayPal is linked only when the wallet has no reload PayPal id yet.
                if (wallet.reload_paypal_id == null) {
                    reObserve(
                        viewModel.setReloadMethod(
                            walletId = args.getLong("WALLET_ID"),
                            cardId = null,
                            paymentType = "paypal".lowercase()
                        ),
                        this,
                        ::onReloadPaypalResult
                    )
                }
            }
        }
    }

    /**
     * A successful card update refetches the wallet list; onReloadCardUpdateDone has an empty
     * body, so the screen is not rebound from it.
     */
    private fun onReloadCardUpdated(walletResource: Resource<*>) {
        when (walletResource.status) {
            Status.SUCCESS -> {
                reObserve(viewModel.getWalletRepository().getWallets(true), this, ::onReloadCardUpdateDone)
            }

            Status.ERROR -> {
                showGenericError()
            }
            else -> {}
        }
    }

    private fun onReloadCardUpdateDone(resource: Resource<*>) {
    }

    private fun onReloadPaypalDone(resource: Resource<*>) {
    }

    /**
     * Same flow as onReloadCardUpdated for the PayPal reload source; onReloadPaypalDone has an
     * empty body.
     */
    private fun onReloadPaypalResult(walletResource: Resource<*>) {
        when (walletResource.status) {
            Status.SUCCESS -> {
                reObserve(viewModel.getWalletRepository().getWallets(true), this, ::onReloadPaypalDone)
            }

            Status.ERROR -> {
                showGenericError()
            }
            else -> {}
        }
    }

    companion object {
        /**
         * The bundle keys here are the ones read in the constructor and in onAttach and
         * onSubmitClick.
         */
        fun newInstance(
            walletId: Long,
            fromOpenSession: Boolean
        ): EditWalletController {
            val bundle = Bundle()
            bundle.putLong("WALLET_ID", walletId)
            bundle.putBoolean("FROM_OPEN_SESSION", fromOpenSession)
            return EditWalletController(bundle)
        }
    }

    /**
     * Only the flags are reset; the stored items are kept, but the bind methods ignore them while
     * the flags are false.
     */
    private fun clearSharedFlags() {
        sharedEditWalletViewModel.setAutoReload(false)
        sharedEditWalletViewModel.setCardEdited(false)
    }

    override fun onDetach(view: View) {
        super.onDetach(view)

        // Clearing on detach makes the next visit show the wallet's own data unless a picker sets
        // the flags again.
        clearSharedFlags()
    }

    override fun onDestroy() {
        super.onDestroy()
        Analytics.unregister(this)
    }
}
