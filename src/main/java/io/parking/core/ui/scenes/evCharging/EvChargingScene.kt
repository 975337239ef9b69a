/*
 * Lets a user turn EV-charging auto-reload on or off and then go on to start a charging session.
 * newInstance packs session, click and zone values into the argument bundle, which onAttach,
 * openWalletPayment and setLoadingState read back by key. onAttach loads the stored settings into
 * EvChargingViewModel, observes its state and config, and shows any zone notices. The switch shows
 * a spinner that showSessions clears after it flips or forces the setting. The auto-reload sheet
 * is a second way to enable it. setLoadingState picks the start button's look and action.
 */
package io.parking.core.ui.scenes.evCharging

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import app.format.PaymentSheetBuilder
import app.parking.viewmodel.CreateSessionController
import paymentmethod.GooglePayMethod
import app.wallet.ui.showCardSelector
import app.welvorio.showZoneNotifications
import com.google.android.gms.pay.Pay
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import extensions.throttledClicks
import javax.inject.Inject
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.zone.Zone
import ui.opensession.OpenSessionFragment
import ui.opensession.WalletViewModel

class EvChargingScene(args: Bundle): OpenSessionFragment(args) {
    override val screenName: String = "ev_charging"

    /**
     * True from just before the auto-reload sheet is shown until its dismiss listener runs;
     * onAttach reads it to reopen a sheet that was still open.
     */
    private var autoReloadPrompted = false

    companion object {
        /**
         * Keys are read back by name in onAttach, openWalletPayment and setLoadingState, so a
         * renamed key must change everywhere. SELECTED_ZONE holds the zone as JSON, which onAttach
         * parses with Gson.
         */
        fun newInstance(
            activeEvChargingSession: Boolean,
            selectedZoneId: String?,
            selectedZone: String?,
            enableEvChargingClicked: Boolean?
        ) = EvChargingScene (
            Bundle().apply {
                putBoolean("IS_EV_CHARGING_SESSION_ACTIVE", activeEvChargingSession)
                // A null enableEvChargingClicked is stored as false, so openWalletPayment treats
                // it as not clicked.
                putBoolean("ENABLE_EV_CHARGING_CLICKED", enableEvChargingClicked ?: false)
                putString("SELECTED_ZONE_ID", selectedZoneId)
                putString("SELECTED_ZONE", selectedZone)
            }
        )
    }

    @Inject
    lateinit var viewModel: EvChargingViewModel

    /**
     * Builds a one-item sheet offering to enable auto-reload. fromMainScreen picks the title and
     * the explanation: the first text names the session location, the second names the auto-reload
     * button.
     */
    private fun showAutoReloadDialog(fromMainScreen: Boolean) {
        // Without an activity there is no context, so nothing is shown and autoReloadPrompted
        // stays unchanged.
        val context = activity ?: return
        
        val name = getString(R.string.ev_charging)
        val reloadButton = getString(R.string.auto_reload)

        val extraText = sessionTitle

        @StringRes val title =
            if (fromMainScreen)
                R.string.start_ev_charging_session_text
            else
                R.string.auto_reload_enable_title

        val subtitle =
            if (fromMainScreen)
                resources?.getString(R.string.auto_reload_start_session_explanation, name, extraText)
            else
                resources?.getString(R.string.auto_reload_enable_explanation, name, reloadButton)

        
        val paymentSheet = PaymentSheetBuilder(context)
        paymentSheet.title = resources?.getString(title, name)
        paymentSheet.headerLayoutRes = R.layout.ordinary_layout
        paymentSheet.closeItemLayoutRes = R.layout.ordinary_payment_item
        paymentSheet.closeText = resources?.getString(R.string.not_now)
        paymentSheet.commonItems =
            listOf(
                resources?.getString(R.string.auto_reload_enable)
                    .orEmpty())
        paymentSheet.subtitle = subtitle
        paymentSheet.closeListener = {
            paymentSheet.build().dismiss()
        }
        autoReloadPrompted = true
        paymentSheet.dismissListener = {
            autoReloadPrompted = false
        }
        // The only item turns on the switch, the stored setting and the state, then
        // setLoadingState(true, true) redraws the start button before the sheet closes.
        paymentSheet.itemClickListener = { _, _ ->
            binding.autoReloadSwitch.isChecked = true

            viewModel.setAutoReloadEnabled(true)
            setLoadingState(true, true)
            paymentSheet.build().dismiss()
        }
        paymentSheet.build().show()
    }

    override fun onRetry() {
        viewModel.retry()
    }

    override fun enableAutoReload() {
        binding.autoReloadSwitch.isChecked = true
        viewModel.setAutoReloadEnabled(true)
    }

    /**
     * Swaps the switch for a spinner while active sessions are checked; showSessions hides the
     * spinner again at its end.
     */
    private fun onAutoReloadToggled(view: View) {
        setAutoReloadLoading(true)
        viewModel.checkActiveSessions()
    }

    private fun onHelpClicked(view: View) {
        showDialog(null, resources?.getString(R.string.auto_reload_description))
    }

    /**
     * An EV session counts as running when its entry type is ocpi_ev and it has no end time; only
     * the first match is used.
     */
    override fun showSessions(sessions: List<Session>) {
        val activeEvSession = sessions.firstOrNull { it.entryexittype == "ocpi_ev" && it.endTime == null }

        // With no running session the switch acts as a toggle. Switch and stored setting both
        // become the inverse of the current enabled flag, and a missing state counts as disabled,
        // so the first toggle turns it on.
        if (activeEvSession == null) {
            binding.autoReloadSwitch.isChecked = viewState?.autoReloadEnabled != true
            viewModel.setAutoReloadEnabled(viewState?.autoReloadEnabled != true)
            // The state is read again here, after the update above, to pick the confirmation text.
            if (viewState?.autoReloadEnabled == true) {
                val reloadButton = viewModel.getSessionTitle()
                showDialog(
                    resources?.getString(R.string.auto_reload_enable_short_title),
                    resources?.getString(R.string.auto_reload_enable_short_explanation, reloadButton)
                )
            } else {
                showDialog(
                    resources?.getString(R.string.auto_reload_enabled_short_title),
                    resources?.getString(R.string.auto_reload_disable_short_explanation, resources?.getString(R.string.auto_reload)))
            }
        } else {
            // While an EV session runs, auto-reload cannot be turned off. An enabled setting only
            // gets an explanation, a disabled one is switched on, and the switch ends up checked
            // either way.
            if (viewState?.autoReloadEnabled == true) {
                showDialog(
                    resources?.getString(R.string.ev_session_running_title),
                    resources?.getString(R.string.auto_reload_enable_short_explanation_running))
            } else {
                viewModel.setAutoReloadEnabled(true)
            }
            binding.autoReloadSwitch.isChecked = true
        }

        setAutoReloadLoading(false)
    }

    /**
     * Compares type with localized string resources, so it must equal one of those texts exactly;
     * any other value does nothing.
     */
    override fun showErrorDialog(type: String?, acceptedCardTypes: String?) {
        when (type) {
            getString(R.string.no_google_pay_accounts) -> {
                // Selects the same GooglePayMethod in both the payment and the wallet view models
                // before the add-payment screen opens.
                paymentSharedViewModel.selectPaymentMethod(GooglePayMethod(""))
                purchaseWalletViewModel.setPaymentMethod(GooglePayMethod(""))
                navHandler.showAddPaymentMethod(router, this)
            }

            getString(R.string.gift_card_error) -> {
                // Saved cards lead to adding another method. With none, the method list opens with
                // wallet allowed and closes on selection.
                if (viewState?.cards?.data.orEmpty().isNotEmpty()) {
                    navHandler.showAddPaymentMethod(router, this)
                } else {
                    navHandler.openPaymentMethods(
                        router,
                        null,
                        acceptedCardTypes,
                        defaultPayment = true,
                        fromEvCharging = true,
                        allowWallet = true,
                        closeOnSelect = true
                    )
                }
            }

            getString(R.string.biometric_error) -> {
                navHandler.openPaymentSettings(
                    router,
                    null,
                    true,
                    true,
                    false,
                    true
                )
            }
        }
    }

    override fun openCardPayment() {
        viewModel.selectCardPayment()
    }

    override fun openWalletPayment() {
        val viewState = viewModel.stateUpdates().value
        // autoReload mirrors the stored acknowledgement, so the sheet is offered only to users who
        // have not acknowledged it and came through the enable click; wallet payment is selected
        // in every case.
        if (viewState == null || !viewState.autoReload) {
            if (args?.getBoolean("ENABLE_EV_CHARGING_CLICKED", false) == true) {
                showAutoReloadDialog(fromMainScreen = true)
            }
        }
        viewModel.selectWalletPayment()
    }

    /**
     * Runs on every attach and also sets the switch and help click listeners.
     */
    override fun showEmptyState() {
        binding.emptyContentContainer.root.visibility = View.VISIBLE
        binding.locationCompatabilityText.visibility = View.VISIBLE

        binding.cardItem.header.visibility = View.GONE
        binding.cardItem.cardName.visibility = View.GONE
        binding.cardItem.placeholder.root.visibility = View.GONE

        binding.locationCompatabilityText.text = resources?.getString(R.string.ev_charging_auto_reload_explanation_start, getString(R.string.ev_charging))
        binding.autoReloadSwitch.setOnClickListener { onAutoReloadToggled(it) }
        binding.autoReloadHelp.setOnClickListener { onHelpClicked(it) }
        setProgressVisible(false)
    }

    override fun openAddCard() {
        // The state observer stays detached while the card screens are open; onAttach reattaches
        // it, and awaitingCards then lets showPaymentCards show the selector once.
        viewModel.stateUpdates().removeObserver(stateObserver)
        navHandler.openPaymentMethods(router, allowWallet = false)
        viewModel.setAwaitingCards(true)
    }

    override fun onCardSelected(position: Int, cards: List<Card>) {
        viewModel.stateUpdates().removeObserver(stateObserver)
        navHandler.openCardDetails(router, cards[position].id)

        viewModel.setAwaitingCards(true)
    }

    override val sessionTitle: String
        get() = viewModel.getSessionTitle()

    override val autoPaySetting: Boolean?
        get() = viewState?.autoReloadEnabled

    override fun applyConfig(appSettings: AppConfig) {
        val featureFlags = appSettings.featureFlags
        setHeaderBanner(getString(R.string.ev_information_title), featureFlags.evInformationLink)
        viewModel.applyConfig(appSettings)
    }

    override fun handleUserToken(googleToken: String?) {}

    override fun showPaymentCards(cards: List<Card>) {
        viewModel.stateUpdates().value?.let {
            // The selector shows only after openAddCard or onCardSelected set awaitingCards and at
            // least one card exists. Clearing the flag keeps it from appearing again.
            if (!it.awaitingCards || cards.isEmpty()) {
                return
            }

            showCardSelector(cards)
            viewModel.setAwaitingCards(false)
        }
    }

    /**
     * paymentEnabled is ignored; the header data row is always hidden.
     */
    override fun setPaymentEnabled(paymentEnabled: Boolean) {
        binding.cardItem.headerData.visibility = View.GONE
    }

    override fun reloadWallet(walletId: Long, cardId: Long?, paymentMethod: String?) {
        viewModel.reloadWallet(walletId, cardId, paymentMethod)
    }

    /**
     * enabled shows the payment details and picks between the two start texts; within it, loading
     * and the wallet and pay items decide whether the button is live.
     */
    override fun setLoadingState(loading: Boolean, enabled: Boolean) {
        binding.paymentDetailLayout.visibility = if (enabled) View.VISIBLE else View.GONE

        val button = binding.filledButton
        val payFabIcon = binding.payFab.findViewById<ImageView>(R.id.caret)
        val walletEnabled = binding.savedWallet.isEnabled && binding.savedWallet.paymentItem != null

        if (enabled) {
            // The button stays inert unless loading is true, both the pay button and the saved
            // wallet hold an item, and the saved wallet is disabled. Example: loading true, both
            // items set and the wallet disabled make every test false and reach the live branch;
            // loading false alone keeps it inert.
            if (!loading || binding.payFab.paymentItem == null || binding.savedWallet.paymentItem == null
                || walletEnabled
            ) {
                button.isClickable = false
                button.text = button.resources.getString(R.string.ev_charging_auto_reload_start_enabled)
                button.resources?.let {
                    button.backgroundTintList = ColorStateList.valueOf(
                        ResourcesCompat.getColor(
                            it,
                            R.color.helpLinkColor,
                            null
                        )
                    )
                }
                payFabIcon?.let {
                    // The caret dims to 0.2 when the pay button has an item or the saved wallet
                    // has none, and is opaque otherwise.
                    payFabIcon.alpha = if (binding.payFab.paymentItem != null || binding.savedWallet.paymentItem == null) .2f else 1f
                }
            } else {
                // Even here clicks count only when the state has auto-reload enabled.
                button.isClickable = viewState?.autoReloadEnabled == true
                button.text = button.resources.getString(R.string.ev_charging_auto_reload_start_enabled)
                button.resources?.let {
                    button.backgroundTintList = ColorStateList.valueOf(
                        ResourcesCompat.getColor(
                            it,
                            R.color.positiveColor,
                            null
                        )
                    )
                }
                payFabIcon?.alpha = 1f
                // Without both a zone id and a zone, the user picks a zone first; otherwise the
                // session starts in the zone passed in.
                button.throttledClicks().subscribe {
                    val selectedZone = args?.getString("SELECTED_ZONE_ID")
                    val selectedZoneSelector = args?.getString("SELECTED_ZONE")
                    if (selectedZone.isNullOrEmpty() || selectedZoneSelector.isNullOrEmpty()) {
                        navHandler.openZoneSearch(
                            router,
                            inlineAuth = true
                        )
                    } else {
                        navHandler.openStartSession(router, selectedZone, selectedZoneSelector)
                    }
                }
            }
        } else {
            // The button opens the auto-reload sheet, passing the processing flag, set from
            // IS_EV_CHARGING_SESSION_ACTIVE, as fromMainScreen.
            button.isClickable = true
            button.text = button.resources.getString(R.string.ev_charging_auto_reload_start_not_enabled)
            button.throttledClicks().subscribe {
                showAutoReloadDialog(viewState?.processing == true)
            }
        }
    }

    private fun setAutoReloadLoading(loading: Boolean) {
        binding.autoReloadSwitch.visibility = if (loading) View.GONE else View.VISIBLE
        binding.autoReloadProgressBar.visibility = if (!loading) View.GONE else View.VISIBLE
    }

    /**
     * Null until the view model has published a state, so reads go through null-safe calls.
     */
    override val viewState: WalletViewModel?
        get() = viewModel.stateUpdates().value

    override fun updateSessionUi() = viewModel.refreshSessions()

    override fun onAttach(view: View) {
        super.onAttach(view)
        initToolbar(binding.toolbar, enableToggle = true)
        binding.toolbarTitle.text = resources?.getString(R.string.auto_reload)
        setProgressVisible(true)

        // Each of these two calls copies the current state, so the loaded settings and the
        // processing flag both remain; the state observer attaches after them.
        viewModel.loadAutoReloadSettings()
        viewModel.setProcessing(args.getBoolean("IS_EV_CHARGING_SESSION_ACTIVE", false))
        viewModel.stateUpdates().reObserve(this, stateObserver)

        viewModel.configUpdates().reObserve(this, configObserver)

        activity?.let {
            payClient = Pay.getClient(it)
        }

        val zoneTypeToken = object : TypeToken<Zone>() {}.type
        // The zone JSON is parsed back into a Zone; notices show only when that yields a zone with
        // notifications.
        val selectedZone: Zone? = Gson().fromJson(args.getString("SELECTED_ZONE", ""),
            zoneTypeToken)

        selectedZone?.notifications?.let {
            showZoneNotifications(
                selectedZone,
                viewModel.zoneTitle(activity as Context),
                it,
                CreateSessionController.AlertStyle.DEFAULT,
                allowShowMoreOption = true,
                showCheckIn = viewModel.settings.isCheckInEnabled()
            )
        }

        showEmptyState()

        // Reopens the sheet if it was still open when the screen detached and the user has not
        // acknowledged auto-reload.
        if (autoReloadPrompted && !viewModel.isAutoReloadAcknowledged()) {
            showAutoReloadDialog(viewState?.processing ?: false)
        }
    }
}
