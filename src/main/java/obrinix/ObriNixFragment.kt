/*
 * Drives the gated-parking payment screen on top of OpenSessionFragment by overriding its hooks
 * and pushing the user's choices into ObriNixViewModel. In onAttach it fills static texts, starts
 * the session fetch, and re-registers the state and config observers; those observers then call
 * back into hooks such as showSessions, showPaymentCards and showErrorDialog. Before opening the
 * add-card or card-details screens, the fragment detaches the state observer and sets the view
 * model's awaitingCards flag, so that showPaymentCards shows the card selector once after the
 * return. The two action buttons either open a Google Wallet pass URL or show a QR sheet of the
 * user's gated token. The tokenSheetShowing flag reopens that sheet when the view is attached
 * again.
 */
package obrinix

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import extensions.throttledClicks
import extensions.toQrCode
import app.format.PaymentSheetBuilder
import app.format.openUrl
import app.wallet.ui.showAutoReloadFailureDialog
import app.wallet.ui.showCardSelector
import com.google.android.gms.pay.Pay
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import ui.opensession.OpenSessionFragment
import ui.opensession.OpenSessionViewModel
import ui.opensession.WalletViewModel
import paymentmethod.GooglePayMethod
import javax.inject.Inject

class ObriNixFragment : OpenSessionFragment {
    /**
     * Only read by screenName; it is private and this file never reassigns it, so the screen name
     * stays fixed.
     */
    private var parkingType = "gated_parking"
    /**
     * Becomes true while the token sheet is being built and false in its dismiss listener;
     * onAttach reads it to show the sheet again after re-attach.
     */
    private var tokenSheetShowing = false
    @Inject
    lateinit var viewModel: ObriNixViewModel

    /**
     * This is the same instance as viewModel, viewed through the OpenSessionViewModel type.
     */
    private val openSessionViewModel: OpenSessionViewModel get() = viewModel

    companion object {
        /**
         * The bundle keys written here must match the ones read back in onAttach
         * (IS_GATED_SESSION_ACTIVE) and openWalletPayment (ENABLE_GATED_PARKING_CLICKED); a
         * missing key reads as false.
         */
        fun newInstance(isGatedSessionActive: Boolean, enableObriNixClicked: Boolean): ObriNixFragment {
            val args = Bundle().apply {
                putBoolean("IS_GATED_SESSION_ACTIVE", isGatedSessionActive)
                putBoolean("ENABLE_GATED_PARKING_CLICKED", enableObriNixClicked)
            }
            return ObriNixFragment(args)
        }
    }

    constructor(args: Bundle) : super(args)

    override val screenName: String get() = parkingType

    override val viewState: WalletViewModel?
        get() = viewModel.stateUpdates().value

    override fun openAddCard() {
        // Stops state updates from driving this screen while the user is on the add-payment
        // screen; onAttach registers the observer again through reObserve.
        viewModel.stateUpdates().removeObserver(stateObserver)
        navHandler.openAddPaymentMethod(router, googlePayVisible = true)
        viewModel.setAwaitingCards(true)
    }

    override fun onCardSelected(index: Int, cards: List<Card>) {
        viewModel.stateUpdates().removeObserver(stateObserver)
        // An index outside the list throws before any navigation happens.
        navHandler.openCardDetails(router, cards[index].id)
        viewModel.setAwaitingCards(true)
    }

    override fun enableAutoReload() {
        binding.autoReloadSwitch.isChecked = true
        viewModel.setAutoReloadPending(true)
    }

    override fun updateSessionUi() = viewModel.refreshSessions()

    override fun openWalletPayment() {
        // The failure dialog appears only when ObriNix is not active (state null counts as not
        // active) and the screen was opened from the enable click; wallet payment is selected in
        // either case.
        if (viewModel.stateUpdates().value?.isObriNixActive() != true && args.getBoolean("ENABLE_GATED_PARKING_CLICKED", false)) {
            showAutoReloadFailureDialog()
        }
        viewModel.selectWalletPayment()
    }

    override fun openCardPayment() = viewModel.selectCardPayment()

    override val autoPaySetting: Boolean?
        get() = viewModel.stateUpdates().value?.isAutoReloadEnabled()

    override val sessionTitle: String get() = viewModel.getParkingName()

    /**
     * Applies the flags to the view first and then forwards the whole config to the view model.
     */
    override fun applyConfig(appSettings: AppConfig) {
        val gatedSettings = appSettings.featureFlags
        binding.outlinedButton.visibility = if (gatedSettings.showDownloadQrCodeButton) View.VISIBLE else View.GONE
        setHeaderBanner(getString(R.string.payment_options), gatedSettings.gatedInformationLink)
        viewModel.applyConfig(appSettings)
    }

    override fun setLoadingState(loadingState: Boolean, isSecurityToApply: Boolean) {
        val outlineButton = binding.outlinedButton
        val filledButton = binding.filledButton
        val walletText = binding.bottomText
        val googlePay = binding.paymentSelector.findViewById<ImageView>(R.id.googlePay)
        // A null paymentItem makes isOpenSession() == false evaluate false, so the active styling
        // needs both layouts to hold a non-open-session item; for example, an empty
        // paymentSelector always falls to the else branch.
        if (loadingState && binding.paymentSelector.paymentItem?.isOpenSession() == false && binding.currentSessionLayout.paymentItem?.isOpenSession() == false) {
            // Null state or auto-reload off leaves both buttons unclickable even in the active
            // styling.
            outlineButton.isClickable = viewModel.stateUpdates().value?.isAutoReloadEnabled() == true
            outlineButton.throttledClicks().subscribe { loadGoogleWalletPass() }
            filledButton.isClickable = viewModel.stateUpdates().value?.isAutoReloadEnabled() == true
            filledButton.throttledClicks().subscribe { showGatedTokenSheet() }
            walletText.visibility = View.VISIBLE
            val resource = resources
            resource?.let {
                outlineButton.backgroundTintList = ColorStateList.valueOf(
                    ResourcesCompat.getColor(
                        it,
                        R.color.text_white,
                        null
                    )
                )
                outlineButton.strokeColor = ColorStateList.valueOf(
                    ResourcesCompat.getColor(
                        it,
                        R.color.background_white,
                        null
                    )
                )
                outlineButton.setTextColor(
                    ResourcesCompat.getColor(
                        it,
                        R.color.background_white,
                        null
                    )
                )
                filledButton.backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(it, R.color.background_white, null))
            }
            googlePay?.alpha = 1.0f
        } else {
            outlineButton.isClickable = false
            filledButton.isClickable = false
            walletText.visibility = View.GONE
            val resourceText = resources
            resourceText?.let {
                outlineButton.backgroundTintList = ColorStateList.valueOf(
                    ResourcesCompat.getColor(it, R.color.button_disable, null)
                )
                outlineButton.strokeColor = ColorStateList.valueOf(
                    ResourcesCompat.getColor(it, R.color.button_disable, null)
                )
                outlineButton.setTextColor(
                    ResourcesCompat.getColor(it, R.color.text_white, null)
                )
                filledButton.backgroundTintList = ColorStateList.valueOf(ResourcesCompat.getColor(it, R.color.button_disable, null))

            }
            // The icon is at full opacity only when the selector is empty and the current-session
            // layout has an item; otherwise it is dimmed to 0.2.
            googlePay?.alpha =  if (binding.paymentSelector.paymentItem != null || binding.currentSessionLayout.paymentItem == null) 0.2f else 1.0f
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        setupToolbar(binding.toolbar, true)
        setupInformationViews()
        // The progress shown here is hidden again by showEmptyState at the end of this method.
        setProgressVisible(true)
        viewModel.showGooglePayButton = true
        viewModel.fetchActiveSessions()
        // The gated flag is set and the fetch is started before the observers are attached, so the
        // first delivered state already reflects them.
        viewModel.setGatedSessionActive(args.getBoolean("IS_GATED_SESSION_ACTIVE", false))
        viewModel.stateUpdates().reObserve(this, stateObserver)
        viewModel.configUpdates().reObserve(this, configObserver)
        // A Pay client is created only when the fragment currently has an activity.
        activity?.let { payClient = Pay.getClient(it) }
        showEmptyState()
        if (tokenSheetShowing) {
            // Posting defers the sheet until the attach pass has finished with the view.
            view.post { showGatedTokenSheet() }
        }
    }

    override fun reloadWallet(walletId: Long, cardId: Long?, paymentMethod: String?) {
        viewModel.reloadWallet(walletId, cardId, paymentMethod)
    }

    /**
     * A null token leaves bottomText untouched, including its visibility.
     */
    override fun handleUserToken(userToken: String?) {
        userToken?.let {
            binding.bottomText.visibility = View.VISIBLE
            val resource = binding.bottomText.resources
            binding.bottomText.text = resource?.getString(R.string.site_negociation_token, it)
        }
    }

    override fun showErrorDialog(status: String?, cardType: String?) {
        // The status is compared with localized string resources, so only text equal to those
        // strings in the current locale matches; any other status does nothing.
        if (status == getString(R.string.wallet_insufficient_funds)) {
            // Both view models get a reload token before the purchase-wallet screen opens.
            openSessionViewModel.setGooglePayReloadParkingToken(GooglePayMethod(""))
            purchaseWalletViewModel.setReloadParkingToken(GooglePayMethod(""))
            navHandler.openPurchaseWallet(router, this)
        } else if (status == getString(R.string.no_payment_method)) {
            val openSession = viewModel.stateUpdates().value?.openSessions?.data
            // Null or empty open sessions send the user to add a payment method with auto-reload;
            // otherwise the user goes to purchase the wallet.
            if (openSession.isNullOrEmpty()) {
                navHandler.openAddPaymentMethod(router, configItem = null, acceptedCardTypes = cardType, autoReload = true, isPasskeyEnabled = true, googlePayVisible = true, fromObriNix = true)
            } else {
                navHandler.openPurchaseWallet(router, this)
            }
        } else if (status == getString(R.string.plate_not_in_park)) {
            navHandler.openAddPlate(router, mainPlate = null, isObriNix = true, showQRCodeButton = true, clearBackStack = true, addPlateButtonVisible = false)
        }
    }

    override fun showPaymentCards(cardResult: List<Card>) {
        val state = viewModel.stateUpdates().value

        // The flag is read from state's current value but cleared on viewModel. After one display
        // the selector stays hidden until openAddCard or onCardSelected sets it back to true. An
        // empty card list never shows it.
        if (state?.awaitingCards == true && cardResult.isNotEmpty()) {
            showCardSelector(cardResult)
            viewModel.setAwaitingCards(false)
        }
    }

    override fun setPaymentEnabled(isEnabled: Boolean) {
        // A false value leaves the information text as it was.
        if (isEnabled) {
            binding.informationText.text =  resources?.getString(R.string.info_auto_reload,
                getString(R.string.gated_payment))
        }
    }

    /**
     * Picks the label and the button styling from whether the payment selector holds an item. The
     * listeners below are set, not added, so repeated calls replace rather than stack them.
     */
    override fun showEmptyState() {
        val walletPaymentLayout = binding.informationText
        if (binding.paymentSelector.paymentItem == null) {
            if (resources != null)
                walletPaymentLayout.text = resources!!.getString(R.string.load_wallet)
            setLoadingState(false, false)
        } else {
            if (resources != null)
                walletPaymentLayout.text =
                    resources!!.getString(R.string.open_session_payment, getString(R.string.gated_payment))
            setLoadingState(true, true)
        }

        binding.paymentInfoButton.setOnClickListener {
            val message = resources?.let { res -> res.getString(R.string.information_dialog) }
            showDialog(null, message)
        }

        binding.autoReloadSwitch.setOnClickListener {
            // The switch is swapped for a spinner until showSessions calls
            // showAutoReloadProgress(false) on the next sessions result.
            showAutoReloadProgress(true)
            viewModel.setAutoReloadEnabledValue()
        }

        binding.locationCompatabilityText.apply {
            text = resources?.getString(R.string.auto_reloading_parking_wallet, getString(
                R.string.gated_payment))
        }

        setProgressVisible(false)
    }

    override fun showSessions(sessionsResult: List<Session>) {
        // Only a "qrgated" session without an end time counts. For example, one qrgated session
        // with endTime null gives true, while a qrgated session that has an end time gives false.
        val hasActiveSession = sessionsResult.any { it.entryexittype == "qrgated" && it.endTime == null }

        if (hasActiveSession) {
            if (viewModel.stateUpdates().value?.isAutoReloadEnabled() == true) {
                showDialog(resources?.getString(R.string.wallet_ongoing_session), resources?.getString(R.string.wallet_ongoing_session_message))
            } else { viewModel.setAutoReloadPending(true) }
                 // In both sub-branches the switch ends up checked.
                 binding.autoReloadSwitch.isChecked = true
            showAutoReloadProgress(false)
        } else {
            // Check if autoreload was active and is not anymore
            binding.autoReloadSwitch.isChecked = viewModel.stateUpdates().value?.isAutoReloadEnabled() != true
            viewModel.setAutoReloadPending(viewModel.stateUpdates().value?.isAutoReloadEnabled() != true)
            if (viewModel.stateUpdates().value?.isAutoReloadEnabled() == true) {
                val tempTitle = viewModel.getParkingName()
                showDialog(resources?.getString(R.string.auto_reload_deactivated), resources?.getString(R.string.auto_reload_information,tempTitle))
            } else {
                showDialog(resources?.getString(R.string.auto_reloading_parking_wallet_title),
                    resources?.getString(R.string.auto_reloading_parking_wallet_message,
                        resources?.getString(R.string.gated_base_info)))
            }
            showAutoReloadProgress(false)
        }
    }

    private fun showAutoReloadProgress(isProgress: Boolean) {
        // The switch and the progress bar are never visible together.
        binding.autoReloadSwitch.visibility = if (isProgress) View.GONE else View.VISIBLE
        binding.autoReloadProgressBar.visibility = if (isProgress) View.VISIBLE else View.GONE
    }

    private fun loadGoogleWalletPass() {
        // Only SUCCESS and ERROR act. SUCCESS with a null or empty saveUrl is treated as a server
        // error, and handleServerError is also passed to openUrl as its failure callback.
        viewModel.gateImmediateToken().observe(this) { resource ->
            if (resource != null) {
                when (resource.status) {
                    Status.SUCCESS -> {
                        val url = resource.data?.saveUrl
                        if (!url.isNullOrEmpty()) {
                            openUrl(this, url, ::handleServerError)
                        } else {
                            handleServerError()
                        }
                    }
                    Status.ERROR -> {
                        handleServerError()
                    }
                    else -> {}
                }
            }
        }
    }

    private fun setupInformationViews() {
        // Static labels and icons are set once per attach; showEmptyState later sets the texts
        // that depend on state.
        binding.tvParkingSubTitle.text = resources?.getString(R.string.gated_base_info)
        binding.plateLoaderText.root.visibility = View.GONE
        binding.parkingIcon.setImageResource(R.drawable.ic_empty_park)
        binding.informationText.visibility = View.VISIBLE
        binding.walletLoaderLayout.root.visibility = View.VISIBLE
        binding.locationCompatabilityText.visibility = View.VISIBLE
        binding.filledButton.apply {
            text = resources?.getString(R.string.download_pdf_gated_tokens)
            setIconResource(R.drawable.ic_white_gpay)
        }
    }

    private fun showGatedTokenSheet() {
        // The token on the user's gated data wins, and state.gated is the fallback. If both are
        // null, no sheet is shown and tokenSheetShowing keeps its value.
        val userToken = viewModel.stateUpdates().value?.user?.data?.gated?.gatedToken?.userToken
            ?: viewModel.stateUpdates().value?.gated?.data?.gatedToken?.userToken
        userToken?.let {
            activity?.let { context ->
                val gatedDialog = PaymentSheetBuilder(context).apply {
                    title = resources?.getString(R.string.gated_tokens)
                    headerLayoutRes = R.layout.sheet_header_default
                    closeItemLayoutRes = R.layout.sheet_close
                    closeText = resources?.getString(R.string.sheet_close_button)
                    subtitle = resources?.getString(R.string.gated_tokens_message)
                    // The flag is set while the builder is being configured, before show, so a
                    // re-attach in between still reopens the sheet.
                    tokenSheetShowing = true
                    dismissListener = {
                        tokenSheetShowing = false
                    }
                    // The QR image encodes the resolved user token.
                    image = it.toQrCode(view)
                }
                gatedDialog.build().show()
                gatedDialog.build()
            }
        }
    }
}
