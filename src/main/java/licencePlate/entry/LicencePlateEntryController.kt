/*
 * Drives a licence-plate entry screen: a compatibility header, a payment section with a vehicle
 * summary, and a confirm flow that gates plate-based parking behind dialogs, an active-session
 * check and an auto-reload toggle. onAttach reads whether a payment is selected into
 * isLprSetupCompleted, and that flag picks the toolbar mode and the branches of bindPaymentSection
 * and setLoadingState. A coroutine fetches the user's gated vehicle ids and turns them into the
 * summary shown in the vehicle row. Confirming calls observeSessions. If no open gated or EV
 * session is found, it chains to observeVehicles, whose SUCCESS switches the screen back to setup
 * mode. showSessions toggles auto reload and shows the dialog that matches the new state.
 */
package licencePlate.entry

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.wallet.ui.showCardSelector
import com.google.android.gms.pay.Pay
import io.parking.core.R
import extensions.clicks
import extensions.getColorCompat
import io.parking.core.config.AppConfig
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.vehicle.Vehicle
import kotlin.properties.Delegates
import kotlinx.coroutines.launch
import ui.opensession.OpenSessionFragment
import ui.opensession.WalletViewModel
import paymentmethod.GooglePayMethod
import javax.inject.Inject
import app.format.PaymentSheetBuilder
import vehicles.displayName

/**
 * newInstance passes an empty Bundle; viewModel and sharedPreferences are field-injected and must
 * be set before onAttach, which reads viewModel at once.
 */
class LicencePlateEntryController(args: Bundle) : OpenSessionFragment(args) {

    /**
     * Returned unchanged as screenName; nothing in this class reassigns it.
     */
    private var entryTypeName = "licence_plate_entry"

    /**
     * Stays null until getAllVehicles finishes; while null, bindPaymentSection leaves the label
     * text as it was.
     */
    private var vehicleSummary: String? = null
    /**
     * Reading this before its first assignment throws IllegalStateException, so onAttach sets it
     * before setToolbarMode and showEmptyState read it; onRefresh re-reads it from the view model.
     */
    private var isLprSetupCompleted by Delegates.notNull<Boolean>()

    @Inject
    lateinit var viewModel: LicencePlateEntryViewModel

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    companion object {
        fun newInstance() = LicencePlateEntryController(Bundle())
    }

    /**
     * LOADING disables the filled button and swaps the switch for a spinner; ERROR undoes both.
     * SUCCESS returns the screen to setup mode and turns auto reload off in the view model. Any
     * other status is ignored.
     */
    private fun observeVehicles() {
        viewModel.vehiclesLiveData.reObserve(this, Observer {
            when (it.status) {
                Status.LOADING -> {
                    binding.filledButton.isEnabled = false
                    setAutoReloadVisible(true)
                }
                Status.ERROR -> {
                    binding.filledButton.isEnabled = true
                    setAutoReloadVisible(false)
                }
                Status.SUCCESS -> {
                    binding.filledButton.isEnabled = true
                    // Clearing the flag first makes the setLoadingState call below take its
                    // not-completed branch rather than rebinding the confirm button.
                    isLprSetupCompleted = false
                    viewModel.setSetupNeeded(false)
                    setToolbarMode(false)
                    binding.nextBtn.text = getString(R.string.license_plate_entry_setup_car)
                    setAutoReloadVisible(false)
                    viewModel.setAutoReloadEnabled(false)
                    setLoadingState(false, false)
                }
                else -> {

                }
            }

        })
    }

    /**
     * Reached from the confirm sheet's close action, from bindPaymentSection's shortcut and from
     * showSessions when auto reload goes off. Only LOADING and SUCCESS are acted on.
     */
    private fun observeSessions() {
        viewModel.sessionsLiveData.reObserve(this, Observer {
            when (it.status) {
                Status.LOADING -> {
                    binding.filledButton.isEnabled = false
                    setAutoReloadVisible(true)
                }
                Status.SUCCESS -> {
                    // A null session list counts as no active session, so the flow goes on to
                    // observeVehicles.
                    val hasActiveSession = it.data?.hasActiveSession() ?: false
                    if (hasActiveSession) {
                        binding.filledButton.isEnabled = true
                        val type =
                            resources?.getString(R.string.shared_ui_unable_to_add_session_limit_title)
                        showDialog(
                            type,
                            resources?.getString(R.string.shared_ui_unable_to_add_session_limit_body_licence_plate_entry)
                        )
                        setAutoReloadVisible(false)
                    } else {
                        // Vehicles are observed only after a session result with no open gated or
                        // EV session.
                        observeVehicles()
                    }
                }
                else -> {

                }
            }
        })
    }

    /**
     * Sorts by display name and lists at most maxVisible names. Example: five vehicles A to E with
     * maxVisible 3 give the list "A, B, C" and an extra count of 2 for the summary format. An
     * empty list gives "", and so does a null resources.
     */
    private fun buildVehicleSummary(list: List<Vehicle>, maxVisible: Int = 3): String {
        val sorted = list.sortedBy { it.displayName() }
        if (sorted.size <= maxVisible) {
            return sorted.joinToString(separator = ", ") {
                it.displayName()
            }
        }
        val visibleList =
            sorted.take(maxVisible).joinToString(separator = ", ") {
                it.displayName()
            }
        val extraItemCount = sorted.size - maxVisible
        return resources?.getString(
            R.string.shared_ui_vehicle_summary, visibleList, extraItemCount
        ) ?: ""
    }

    /**
     * A null fetch result becomes an empty list, and only vehicles whose id is in the user's gated
     * set are kept. The summary is rebuilt and the payment section rebound with it, since
     * bindPaymentSection defaults to vehicleSummary.
     */
    private suspend fun getAllVehicles(ids: Set<Long>) {
        val list =
            (viewModel.fetchVehicles().data ?: emptyList()).filter { ids.contains(it.id) }
        vehicleSummary = buildVehicleSummary(list)
        bindPaymentSection()
    }

    /**
     * Passing true shows the progress bar in place of the switch; false brings the switch back and
     * hides the bar.
     */
    private fun setAutoReloadVisible(visible: Boolean) {
        binding.autoReloadSwitch.visibility = if (visible) View.GONE else View.VISIBLE
        binding.autoReloadProgressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * isFirst picks both texts. true uses the save-vehicle title and a body built from the app
     * name and plate; false uses the regulations disclaimer. The only call in this class passes
     * true.
     */
    private fun showLprSetupDialog(isFirst: Boolean) {
        // Without an attached activity no sheet is shown.
        val activity = activity ?: return
        val appName = getString(R.string.app_name)
        val regulations = getString(R.string.license_plate_payments_regulations)
        val lpn = viewModel.getLicencePlate()
        val titleRes = if (isFirst) R.string.save_vehicle_dialog_title else R.string.license_plate_entry_dialog_title
        val body = if (isFirst) {
            resources?.getString(
                R.string.license_plate_entry_dialog_body, appName, lpn
            )
        } else {
            resources?.getString(
                R.string.license_plate_entry_regulations_disclaimer, appName, regulations
            )
        }
        val builder = PaymentSheetBuilder(activity)

        builder.apply {
            title = resources?.getString(titleRes, appName)
            headerLayoutRes = R.layout.disclaimer_details
            itemLayoutRes = R.layout.view_button_outline
            closeText = resources?.getString(R.string.payment_details_acknowledge_button)
            commonItems = (
                listOf(
                    resources?.getString(R.string.license_plate_information_learn_more) ?: ""
                )
            )
            subtitle = body
            // The learn-more item only closes the sheet; it changes no state.
            itemClickListener = { _, _ ->
                builder.build().dismiss()
            }
            // Acknowledging sets auto reload on in both the switch and the view model.
            // setLoadingState(true, true) then binds the confirm button once setup is completed.
            closeListener = {
                binding.autoReloadSwitch.isChecked = true
                viewModel.setAutoReloadEnabled(true)
                setLoadingState(true, true)
                builder.build().dismiss()
            }
        }

        builder.build().show()
        builder.build()
    }

    /**
     * Each click on the filled button builds a new confirmation sheet. Its close button starts the
     * observeSessions check chain, and its option item only dismisses the sheet.
     */
    private fun bindConfirmButton() {
        val confirm = binding.filledButton
        confirm.clicks().subscribe {
            // The `!!` throws if the fragment has no activity when the click arrives.
            val builder = PaymentSheetBuilder(activity!!)
            builder.apply {
                title = confirm.resources?.getString(R.string.license_plate_entry_dialog_confirm_entry_title)
                headerLayoutRes = R.layout.disclaimer_details
                itemLayoutRes = R.layout.view_button_outline
                closeText = confirm.resources?.getString(R.string.license_plate_entry_dialog_confirm_entry_button)
                commonItems = (
                    listOf(
                        confirm.resources?.getString(R.string.license_plate_entry_dialog_confirm_entry_option) ?: ""
                    )
                )
                subtitle = confirm.resources.getString(R.string.license_plate_entry_dialog_confirm_entry_message)

                itemClickListener = { _, _ ->
                    builder.build().dismiss()
                }
                closeListener = {
                    observeSessions()
                    builder.build().dismiss()
                }
            }
            builder.build().show()
            builder.build()
        }
    }

    /**
     * Called from onAttach before any payment binding; bindPaymentSection may later hide
     * paymentHeader again.
     */
    private fun showLocationCompatibilityInfo() {
        binding.defaultHeader.root.visibility = View.GONE
        binding.headerImage.setImageResource(R.drawable.btn_lpr)
        binding.informationText.visibility = View.VISIBLE
        binding.informationText.text = resources?.getString(R.string.license_plate_entry_instruction_body)
        binding.compatibilityInfo.root.visibility = View.VISIBLE
        binding.locationCompatabilityText.visibility = View.VISIBLE
        binding.locationCompatabilityText.text = resources?.getString(
            R.string.mobile_ticketing_capture_plate_body, getString(R.string.app_name)
        )
        binding.outlinedButton.visibility = View.GONE
        binding.paymentHeader.visibility = View.VISIBLE

    }

    /**
     * true (setup completed) shows the regular toolbar, labels the filled button "enter" and makes
     * the vehicle row open the payment picker. false shows the dots toolbar with a back button,
     * hides the filled button and lets nextBtn open add-plate.
     */
    private fun setToolbarMode(toolbarView: Boolean) {

        if (toolbarView) {
            binding.dotsToolbar.visibility = View.GONE

            setupToolbar(binding.toolbar, true)
            binding.titleText.text = resources?.getString(R.string.simulate_payments_amount_label)
            binding.nextBtn.visibility = View.GONE
            binding.vehicleRow.root.visibility = View.VISIBLE
            binding.filledButton.text = resources?.getString(R.string.license_plate_entry_enter)
            binding.vehicleRow.root.isClickable = true
            binding.vehicleRow.root.setOnClickListener {
                openPaymentPicker(it)
            }
        } else {
            binding.dotsToolbar.visibility = View.VISIBLE

            binding.backButton.setOnClickListener {
                navigateBack(it)
            }
            binding.toolbar.visibility = View.GONE
            binding.titleText.text = resources?.getString(R.string.simulate_payments_amount_label)
            binding.filledButton.visibility = View.GONE
            binding.nextBtn.visibility = View.VISIBLE
            binding.nextBtn.setOnClickListener { navHandler.openAddPlate(router) }
        }
    }

    private fun openPaymentPicker(view: View?) {
        navHandler.navigateToPaymentPicker(router, viewModel.isPaymentSelected())
    }

    private fun navigateBack(view: View?) {
        handleBack()
    }

    // An open gated or EV session blocks starting another one
    private fun List<Session>.hasActiveSession(): Boolean {
        // Example: a qrgated session with endTime null counts; an ocpi_ev session with an end time
        // does not; no other entry type ever counts.
        return this.any {
            (it.entryexittype == "qrgated" || it.entryexittype == "ocpi_ev") && it.endTime == null
        }
    }

    /**
     * Wired to the switch by showEmptyState. The spinner stays up until a later session or vehicle
     * result calls setAutoReloadVisible(false).
     */
    private fun onAutoReloadClicked(view: View?) {
        setAutoReloadVisible(true)
        viewModel.triggerAutoReload()
    }

    private fun onHelpClicked(view: View?) {
        showDialog(null, resources?.getString(R.string.license_plate_information_how_it_works_body))
    }

    /**
     * The default argument is evaluated at each call, so callers without a summary get the latest
     * vehicleSummary.
     */
    private fun bindPaymentSection(summary: String? = vehicleSummary) {
        binding.vehicleRow.apply {
            summary?.let { label.text = it }
            root.isClickable = true
            root.setOnClickListener {
                openPaymentPickerFromCard(it)
            }
            // A missing wallet item counts as not Google.
            val isGooglePaymentSelected = binding.walletOption.paymentItem?.isGoogle ?: false
            // With setup completed, Google Pay selected and a payment method present, this goes
            // straight to the session check and skips every visibility update below.
            if (isLprSetupCompleted && isGooglePaymentSelected && viewModel.hasPaymentMethod()) {
                observeSessions()
                return
            } else {
                // Example: with a payment method, both selector and wallet items present and a
                // non-Google wallet item, the header and row show; if any one fails, both are
                // hidden.
                if (viewModel.hasPaymentMethod() && binding.paymentSelector.paymentItem != null && binding.walletOption.paymentItem != null && !isGooglePaymentSelected) {
                    binding.paymentHeader.visibility = View.VISIBLE
                    root.visibility = View.VISIBLE

                } else {
                    binding.paymentHeader.visibility = View.GONE
                    root.visibility = View.GONE
                }
                // An empty summary, for instance when the user has no gated vehicles, shows the
                // setup-needed text even after setup is completed.
                if (isLprSetupCompleted && !summary.isNullOrEmpty()) {
                    label.visibility = View.VISIBLE
                    vehicleSetupNeeded.visibility = View.GONE
                } else {
                    label.visibility = View.GONE
                    vehicleSetupNeeded.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun openPaymentPickerFromCard(view: View?) {
        navHandler.navigateToPaymentPicker(router, viewModel.isPaymentSelected())
    }

    /**
     * The view model is started here, stopped in onPause and released in onStop.
     */
    override fun onStart() {
        viewModel.start()
    }

    override fun onPause() {
        viewModel.stop()
    }

    override fun onStop() {
        viewModel.release()
    }

    override val sessionTitle: String?
        get() = viewModel.getLicencePlate()

    /**
     * Null until stateUpdates has emitted a value.
     */
    override val viewState: WalletViewModel?
        get() = viewModel.stateUpdates().value

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Read first because setToolbarMode and showEmptyState below both branch on it.
        isLprSetupCompleted = viewModel.isPaymentSelected()
        lifecycleScope.launch {
            // A null anywhere along user, gated or vehicles gives an empty set, so the summary
            // ends up empty.
            val ids = viewModel.fetchUser().data?.gated?.vehicles?.map { it.id }?.toSet() ?: emptySet()
            getAllVehicles(ids)
            setProgressVisible(false)
        }
        showLocationCompatibilityInfo()
        setProgressVisible(true)
        viewModel.refresh()

        // openAddCard and onCardSelected remove stateObserver; this reObserve in onAttach is where
        // this class attaches it again.
        viewModel.stateUpdates().reObserve(this, stateObserver)
        viewModel.configUpdates().reObserve(this, configObserver)

        activity?.let {
            // payClient is only created when an activity is present.
            payClient = Pay.getClient(it)
        }

        binding.nextBtn.text = getString(R.string.license_plate_entry_setup_car)
        // nextBtn stays disabled until setPaymentEnabled finds auto reload enabled.
        binding.nextBtn.isEnabled = false

        setToolbarMode(isLprSetupCompleted)

        showEmptyState()
    }

    override val autoPaySetting: Boolean?
        get() = viewModel.stateUpdates().value?.autoReloadEnabled

    override val screenName: String
        get() = entryTypeName

    /**
     * Dispatches on type by comparing it with localized strings, so it only matches text from
     * these same resources; unmatched types do nothing. The delete case opens the card picker when
     * cards exist and otherwise opens the card selector allowing Google Pay and new cards.
     */
    override fun showErrorDialog(type: String?, acceptedCardTypes: String?) {
        if (type == getString(R.string.select_add_payment_method)) {
            // The same GooglePayMethod is set on the purchase view model and selected on the
            // shared one before the card picker opens.
            purchaseWalletViewModel.setPaymentMethod(GooglePayMethod(""))
            paymentSharedViewModel.selectPaymentMethod(GooglePayMethod(""))
            navHandler.navigateToCardPicker(router, this)
        } else if (type == getString(R.string.delete_payment_selector_title)) {
            val cards = viewModel.stateUpdates().value?.cards?.data
            if (!cards.isNullOrEmpty()) {
                navHandler.navigateToCardPicker(router, this)
            } else {
                navHandler.navigateToCardSelector(
                    router, null, acceptedCardTypes,
                    allowGooglePay = true,
                    isLprWallet = true,
                    addNewCard = true,
                    includeDefaultCard = true
                )
            }

        } else if (type == getString(R.string.simulate_payments_choose_payment_method)) {
            navHandler.navigateToWalletPicker(router, null, true, true, true, false)
        }
    }

    /**
     * Keeps the switch and the view model in step; showSessions and the setup dialog do the same
     * in pairs.
     */
    override fun enableAutoReload() {
        binding.autoReloadSwitch.isChecked = true
        viewModel.setAutoReloadEnabled(true)
    }

    /**
     * With stateObserver removed, state updates no longer reach it while the card flow is open.
     * setAwaitingCards(true) is cleared by showPaymentCards.
     */
    override fun openAddCard() {
        viewModel.stateUpdates().removeObserver(stateObserver)
        navHandler.navigateToCardSelector(router, addNewCard = true)
        viewModel.setAwaitingCards(true)
    }

    override fun onCardSelected(index: Int, cards: List<Card>) {
        viewModel.stateUpdates().removeObserver(stateObserver)
        // index must be within cards, or this throws IndexOutOfBoundsException before any
        // navigation.
        navHandler.navigateToCard(router, cards[index].id)
        viewModel.setAwaitingCards(true)
    }

    override fun applyConfig(appSettings: AppConfig) {
        val featureFlags = appSettings.featureFlags
        setHeaderBanner(
            getString(R.string.license_plate_entry_fulfillment_info),
            featureFlags.lprInformationLink
        )
        viewModel.applyConfig(appSettings)
        // The first-run dialog needs setup not completed and no payment method. A null activity
        // passes the configuration check, since only true blocks it.
        if (!isLprSetupCompleted && !viewModel.hasPaymentMethod() && activity?.isChangingConfigurations != true) {
            showLprSetupDialog(true)
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        // Re-read after the base refresh so later bindings use the current selection.
        isLprSetupCompleted = viewModel.isPaymentSelected()
    }

    override fun showPaymentCards(cards: List<Card>) {
        val paymentsEnabled =  viewModel.stateUpdates().value?.paymentsEnabled ?: false
        // The awaiting flag is cleared only when cards are shown. An empty list, or payments
        // disabled or unknown, leaves it set.
        if (paymentsEnabled && cards.isNotEmpty()) {
            showCardSelector(cards)
            viewModel.setAwaitingCards(false)
        }
    }

    override fun setPaymentEnabled(isPaymentEnabled: Boolean) {
        // A plate can be set up once auto reload is on.
        binding.nextBtn.isEnabled = viewState?.autoReloadEnabled == true

    }

    override fun openWalletPayment() = viewModel.selectWalletPayment()

    override fun openCardPayment() = viewModel.selectCardPayment()

    override fun updateSessionUi() = viewModel.refreshSessions()

    override fun reloadWallet(walletId: Long, cardId: Long?, paymentMethod: String?) {
        viewModel.reloadWallet(walletId, cardId, paymentMethod)
    }

    /**
     * Always rebinds the payment section first, which may call observeSessions and return early.
     * With setup completed, only isLoading == true does more: it binds the confirm button.
     */
    override fun setLoadingState(isLoading: Boolean, animate: Boolean) {
        val confirmButton = binding.nextBtn
        val description = binding.bottomText
        // Null when the selector has no paymentImage view; the ?. calls below then skip the alpha
        // changes.
        val credit = binding.paymentSelector.findViewById<View?>(R.id.paymentImage) as ImageView?
        val isGoogleItemSelected = binding.walletOption.paymentItem?.isGoogle ?: false
        bindPaymentSection()

        if (isLprSetupCompleted) {

            if (isLoading) {
                bindConfirmButton()
                return
            }

        } else {

            // Loading with both items present and a non-Google wallet item counts as ready: the
            // hint is hidden, the button gets the viewing_26 tint, and the card image is fully
            // opaque.
            if (isLoading && binding.paymentSelector.paymentItem != null && binding.walletOption.paymentItem != null && !isGoogleItemSelected) {
                description.visibility = View.GONE
                resources?.let {
                    confirmButton.backgroundTintList =
                        ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                it,
                                R.color.viewing_26,
                                null
                            )
                        )
                }
                credit?.alpha = 1f
                return
            } else {
                confirmButton.isClickable = false
                // In the not-ready state a click only shows a "select a payment method" hint.
                confirmButton.clicks().subscribe {
                    description.visibility = View.VISIBLE
                    description.text = description.resources?.getString(R.string.select_a_payment_method)
                    confirmButton.resources?.let {
                        description.setTextColor(it.getColorCompat(R.color.secondary_grey))
                        description.textSize =
                            it.getDimension(R.dimen.text_size_small) / confirmButton.resources.displayMetrics.density
                    }
                }
                resources?.let {
                    confirmButton.backgroundTintList =
                        ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                it,
                                R.color.primary_grey_variant,
                                null
                            )
                        )
                }
                // Example: no selector item and a wallet item present gives 1f; a selector item
                // present gives 0.2f whatever the wallet item.
                credit?.alpha = if (binding.paymentSelector.paymentItem != null || binding.walletOption.paymentItem == null) {
                    0.2f
                } else {
                    1f
                }
            }

            resources?.let {
                confirmButton.backgroundTintList =
                    ColorStateList.valueOf(
                        ResourcesCompat.getColor(
                            it,
                            R.color.primary_grey_variant,
                            null
                        )
                    )
            }

        }

    }

    override fun handleUserToken(message: String?) {

    }

    /**
     * With an active session and auto reload already on, only the limit dialog shows and nothing
     * is toggled. Otherwise auto reload is flipped and the dialog follows the value read back from
     * stateUpdates. Either way the spinner is replaced by the switch at the end.
     */
    override fun showSessions(sessions: List<Session>) {
        val hasActiveSession = sessions.hasActiveSession()

        if (hasActiveSession && viewModel.stateUpdates().value?.autoReloadEnabled == true) {
            val type = resources?.getString(R.string.shared_ui_unable_to_add_session_limit_title)
            showDialog(type, resources?.getString(R.string.shared_ui_unable_to_add_session_limit_body_licence_plate_entry))
        } else {
            binding.apply {
                // Example: enabled true leaves the switch unchecked and passes false to the view
                // model below; null is treated as false, so it turns on.
                autoReloadSwitch.isChecked = !(viewModel.stateUpdates().value?.autoReloadEnabled ?: false)
            }
            viewModel.setAutoReloadEnabled(!(viewModel.stateUpdates().value?.autoReloadEnabled ?: false))
            if (viewModel.stateUpdates().value?.autoReloadEnabled == true) {
                val lpn = viewModel.getLicencePlate()
                // When auto reload ends up on, the payment section is rebound and the regulations
                // dialog names the plate.
                bindPaymentSection()
                showDialog(
                    resources?.getString(R.string.license_plate_entry_regulations_dialog_trigger),
                    resources?.getString(
                        R.string.license_plate_entry_regulations_dialog_message,
                        lpn
                    )
                )
            } else {
                // When auto reload ends up off, the session check restarts alongside the
                // remove-vehicle dialog.
                observeSessions()
                showDialog(
                    resources?.getString(R.string.license_plate_entry_remove_vehicle_dialog_title),
                    resources?.getString(R.string.license_plate_entry_remove_vehicle_dialog_body,
                        resources?.getString(R.string.simulate_payments_amount_label))
                )
            }
        }
        setAutoReloadVisible(false)
    }

    /**
     * Called at the end of onAttach, after setToolbarMode. With no selector item it runs
     * setLoadingState(false, false); otherwise it runs (true, true), which binds the confirm
     * button once setup is completed.
     */
    override fun showEmptyState() {
        val paymentSelector = binding.paymentSelector
        binding.autoReloadSwitch.setOnClickListener {
            onAutoReloadClicked(it)
        }
        if (paymentSelector.paymentItem == null) {
            setLoadingState(false,false)
        } else {
            setLoadingState(true,true)
        }
        binding.helpButton.setOnClickListener {
            onHelpClicked(it)
        }
        setProgressVisible(false)
    }

}
