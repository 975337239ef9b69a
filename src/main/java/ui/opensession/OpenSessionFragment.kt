/*
 * Base screen for an open parking session that turns a combined wallet view state into UI: cards
 * or wallets, offers, sessions, a user token and a one-time wallet reload setup. Subclasses supply
 * the view state, draw the rows and carry out actions through the abstract hooks, while this class
 * decides when each hook runs and in what order. Attaching the view runs onStart, onRefresh and
 * onRetry in turn; detaching runs onPause and onStop before the base detach. onCreated must run
 * before the shared activity-scoped view models are read, and payClient must be assigned before an
 * offers SUCCESS arrives.
 */
package ui.opensession

import analytics.Analytics
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.display.ParkingSelectionViewModel
import app.display.SelectedPaymentSharedViewModel
import navigation.MainNavigationEventHandler
import app.settings.SettingsMapper
import app.wallet.ui.bindCards
import app.wallet.ui.bindWallets
import com.google.android.gms.pay.PayClient
import com.google.android.gms.tasks.Task
import androidx.appcompat.widget.Toolbar
import io.parking.core.R
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.session.Session
import io.parking.core.data.wallet.getAutoReloadPaymentSelectorItem
import io.parking.core.databinding.ViewOpenSessionScreenBinding
import io.parking.core.utils.viewBinding
import ui.base.BaseFragment
import dialogs.AlertDialogBuilder
import javax.inject.Inject
import wallet.WalletViewModel as PurchaseWalletViewModel

abstract class OpenSessionFragment(args: Bundle) : BaseFragment(args) {
    /**
     * Gives typed access to the view_open_session_screen layout that onCreateView inflates;
     * setProgressVisible and setHeaderBanner write through it.
     */
    val binding by viewBinding(ViewOpenSessionScreenBinding::bind)
    /**
     * Supplied by the subclass and may be null; stateObserver below hands each emitted
     * WalletViewModel straight to onStateChanged, so every emission redraws the whole screen.
     */
    abstract val viewState: WalletViewModel?
    val stateObserver = Observer<WalletViewModel> { viewState ->
            onStateChanged(viewState)
        }
    /**
     * Forwards each AppConfig resource to onConfigResource, which acts only on SUCCESS.
     */
    val configObserver = Observer(::onConfigResource)
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var purchaseWalletViewModel: PurchaseWalletViewModel
    @Inject
    lateinit var navHandler: MainNavigationEventHandler
    @Inject
    lateinit var appConfig: AppPreferences
    /**
     * Not injected, so the subclass must set it before an offers SUCCESS reaches onStateChanged;
     * requestAcceptedPayments reads it, and reading an unset lateinit throws.
     */
    lateinit var payClient: PayClient
    abstract val sessionTitle: String?
    abstract val autoPaySetting: Boolean?


    private var autoReloadHandled: Boolean = false

    /**
     * Overrides the base screen name; onCreated reports this screen to Analytics.
     */
    override val screenName: String = "base_open_session"

    /**
     * Called from onAttach, so by default each attach refreshes the data; an override that skips
     * super drops that refresh.
     */
    open fun onStart() {
        onRefresh()
    }

    /** Loads the screen's data again; by default the screen's retry. */
    open fun onRefresh() {
        onRetry()
    }

    open fun onPause() {}

    open fun onStop() {}

    /**
     * The base attach runs first, then onStart, mirroring onDetach, which runs onPause and onStop
     * before the base detach.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        onStart()
    }

    override fun onDetach(view: View) {
        onPause()
        onStop()
        super.onDetach(view)
    }

    /**
     * Passing false leaves attaching the inflated view to the container to the caller.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.view_open_session_screen, container, false)

    override fun onCreated() {
        super.onCreated()

        Analytics.trackScreen(this)
        // Both view models are scoped to the host activity, so other screens of that activity
        // share the same instances; a null activity throws, and a host that is not a
        // FragmentActivity fails the cast.
        paymentSharedViewModel = activity?.let {
            ViewModelProvider(
                it as FragmentActivity,
                viewModelFactory
            )[SelectedPaymentSharedViewModel::class.java]
        } ?: throw Exception("Invalid Activity")

        // Unlike the view model above, this one is built with the default factory rather than the
        // injected viewModelFactory.
        purchaseWalletSharedViewModel = activity?.let {
            ViewModelProvider(
                it as FragmentActivity
            )[ParkingSelectionViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
    }

    override fun setupToolbar(toolbar: Toolbar, showBack: Boolean) {
        super.setupToolbar(toolbar, showBack)
        // Routes each toolbar menu click to onToolbarMenuItemClick, which returns false for every
        // item.
        toolbar.setOnMenuItemClickListener { item: MenuItem -> onToolbarMenuItemClick(item) }
    }

    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {

        }
        return false
    }

    /**
     * Reacts only to SUCCESS; loading and error resources are ignored. The config is applied
     * before either payment screen opens, so the subclass already has it in openWalletPayment or
     * openCardPayment. A gatedFundingOptionType that maps to neither Wallet nor Card opens
     * nothing.
     */
    private fun onConfigResource(resource: Resource<AppConfig>) {
        when (resource.status) {
            Status.SUCCESS -> {
                val fundingType =
                    resource.data?.featureFlags?.gatedFundingOptionType
                resource.data?.let { applyConfig(it) }
                when (SettingsMapper.fromValue(fundingType)) {
                    SettingsMapper.Wallet -> openWalletPayment()
                    SettingsMapper.Card -> openCardPayment()
                    else -> {
                        // no-op
                    }
                }
            }

            else -> {
                // no-op
            }
        }
    }

    /**
     * Redraws from the whole state on each call. The progress indicator is shown first and hidden
     * here only when cards, wallets or offers report ERROR; other statuses leave it showing, and
     * setLoadingState runs last.
     */
    private fun onStateChanged(viewState: WalletViewModel) {

        setProgressVisible(true)

        // Cards are bound only while no wallet is selected, and the wallet branch below binds only
        // while one is, so just one list is filled; a SUCCESS with null data binds an empty list.
        when (viewState.cards()?.status) {
            Status.SUCCESS -> {
                if (!viewState.isWalletSelected())
                    bindCards(viewState.cards()?.data ?: emptyList())
            }
            Status.ERROR -> {
                setProgressVisible(false)
            }
            else -> {
                // no-op
            }
        }

        when (viewState.wallets()?.status) {
            Status.SUCCESS -> {
                if (viewState.isWalletSelected() ) {
                    // The second argument is true only when evChargingEnabled is explicitly true;
                    // a missing config or flag passes false.
                    bindWallets(
                        viewState.wallets()?.data ?: emptyList(),
                        viewState.config()?.featureFlags?.evChargingEnabled == true
                    )
                }
            }
            Status.ERROR -> {
                setProgressVisible(false)
            }
            else -> {
                // no-op
            }
        }


        // Only the first offer's acceptedCards are used; no offers, or none listed, gives an empty
        // list. Because this runs on each state change, every emission with offers at SUCCESS
        // starts a new availability request.
        when (viewState.offers()?.status) {
             Status.SUCCESS ->
                 requestAcceptedPayments(viewState.offers()?.data?.firstOrNull()?.acceptedCards
                     ?: emptyList())
                     .addOnCompleteListener { task -> onAcceptedPaymentsComplete(task) }
            Status.ERROR -> {
                setProgressVisible(false)
            }
            else -> {
                // no-op
            }
        }


        // A non-null sessions list, even an empty one, is shown and then the session UI is
        // updated, in that order.
        viewState.sessions()?.let {
            showSessions(it)
            updateSessionUi()
        }

        // The user's gated token is preferred and the gated resource's is the fallback; since the
        // check is on data and not on the token, handleUserToken can be called with null when
        // neither carries one.
        if (viewState.user()?.data != null || viewState.gated()?.data != null) {
            handleUserToken(
                viewState.user()?.data?.gated?.gatedToken?.userToken
                    ?: viewState.gated()?.data?.gatedToken?.userToken
            )
        }


        // Set up the reload of the first wallet once, when gated parking or EV charging is enabled
        viewState.wallets()?.data?.let {wallets ->
            if (!autoReloadHandled) {
                // The flag is set once a first wallet exists and the config enables gated parking
                // or EV charging, so this block runs at most once per fragment instance. Otherwise
                // it is retried on later state changes.
                wallets.firstOrNull()?.let { wallet ->
                    val config = viewState.config()
                    if (config?.featureFlags?.obriNixEnabled == true || config?.featureFlags?.evChargingEnabled == true) {
                        autoReloadHandled = true
                        val paymentType =
                            wallet.getAutoReloadPaymentSelectorItem()

                        // A null selector item means the wallet has no auto-reload payment set, so
                        // a reload is registered from what it holds: its card when no reload
                        // exists, and PayPal when it has a PayPal id but no PayPal reload. Both
                        // calls can fire for the same wallet.
                        if (paymentType == null) {
                            if (wallet.reload == null && wallet.card != null) {
                                reloadWallet(wallet.id, wallet.card?.id, null)
                            }
                            if (wallet.paypal_id != null && wallet.reload_paypal_id == null) {
                                reloadWallet(wallet.id, null, "paypal".lowercase())
                            }
                        }
                    }
                }
            }
        }


        // Runs after all binding, so the enabled state and the loading flags reflect the final
        // result of this pass.
        setPaymentEnabled(viewState.isPaymentEnabled())

        setLoadingState(
            isLoadingTaskRunning = viewState.isLoading(),
            isProcessingTaskRunning = viewState.isProcessing()
        )
    }

    abstract fun handleUserToken(gatedToken: String?)
    abstract fun showEmptyState()
    open fun onRetry() {}
    abstract fun enableAutoReload()
    abstract fun openAddCard()
    open fun updatePaymentUi() {}
    abstract fun setLoadingState(
        isLoadingTaskRunning: Boolean,
        isProcessingTaskRunning: Boolean
    )

    /** Asks Google Pay whether it takes the offer's payment types (the stand-in answers that it is unavailable). */
    private fun requestAcceptedPayments(types: List<String>): Task<Int> =
        payClient.getPayApiAvailabilityStatus(PayClient.RequestType.SAVE_PASSES)

    private fun onAcceptedPaymentsComplete(task: Task<*>) {
        // Nothing to do once the accepted payment types have been requested
    }

    abstract fun openWalletPayment()
    abstract fun openCardPayment()
    abstract fun onCardSelected(
        position: Int,
        cardItems: List<Card>
    )

    abstract fun applyConfig(appConfig: AppConfig)
    abstract fun showPaymentCards(cardItems: List<Card>)
    abstract fun setPaymentEnabled(isPaymentEnabled: Boolean)
    abstract fun showErrorDialog(title: String?, message: String?)
    abstract fun reloadWallet(
        walletId: Long,
        cardId: Long?,
        paymentMethod: String?
    )

    lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel

    /**
     * ViewModel shared with our parent [Activity]
     */
    lateinit var purchaseWalletSharedViewModel: ParkingSelectionViewModel

    /**
     * GONE rather than INVISIBLE, so the hidden indicator takes no space in the session row.
     */
    fun setProgressVisible(visible: Boolean) {
        binding.openSessionRow.progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    abstract fun updateSessionUi()

    /** The payment-method sheet's rows for the offer's accepted types: Google Pay, a card, a wallet. */
    fun resolvePaymentTypes(acceptedTypes: List<String>): List<String> =
        listOf(R.string.payment_type_google_pay, R.string.payment_type_card, R.string.payment_type_wallet)
            .map { getString(it) }
            .filterIndexed { index, _ -> index != 0 || acceptedTypes.contains("googlepay") }

    abstract fun showSessions(sessions: List<Session>)

    /**
     * Ignores which button was pressed; the OK button is the only one wired to it.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Shows a dialog with an OK button that gets the focus once the dialog is shown.
     *
     * @param title   title of the dialog
     * @param message message of the dialog
     */
    fun showDialog(title: String?, message: String?) {
        // Returns without showing anything when the fragment has no activity.
        val activity = activity ?: return
        val dialog = AlertDialogBuilder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, which ->
                dismissDialog(
                    dialog,
                    which
                )
            }
            .create()
        // The button exists only once the dialog is shown, hence the styling in an OnShowListener;
        // making it focusable in touch mode lets requestFocus succeed even after touch input, so a
        // key press lands on OK.
        val onShowListener =
            DialogInterface.OnShowListener { dialog1: DialogInterface ->
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                val buttonBackground =
                    ContextCompat.getDrawable(activity, R.drawable.kiosk_yellow_button)
                val onFocusChangeListener: OnFocusChangeListener =
                    OnFocusChangeListener(buttonBackground)
                button.background = buttonBackground
                button.onFocusChangeListener = onFocusChangeListener
                button.isFocusable = true
                button.isFocusableInTouchMode = true
                button.requestFocus()
            }
        dialog.setOnShowListener(onShowListener)
        dialog.show()
    }

    /**
     * Opens the given URL in the browser app.
     */
    private fun openAppBrowser(appUrl: String?, view: View?) {
        // With no URL, a selector intent opens the browser app itself; otherwise ACTION_VIEW
        // targets the URL.
        val browserIntent =
            if (appUrl == null) Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(appUrl))
        // Sets data explicitly in both cases: the URL again when one is given, null for the
        // selector intent.
        browserIntent.data = if (appUrl == null) null else Uri.parse(appUrl)
        startActivity(browserIntent)
    }

    /**
     * Shows the kiosk background only while the button has focus; losing focus removes the
     * background entirely rather than restoring an earlier one.
     */
    private class OnFocusChangeListener(private val buttonBackground: Drawable?) :
        View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                v.background = buttonBackground
            } else {
                v.background = null
            }
        }
    }

    /**
     * Fills the reload row with the title, shows its trailing image and makes the whole row open
     * appUrl, or the browser app when appUrl is null; calling it again replaces the earlier click
     * handler.
     */
    fun setHeaderBanner(
        titleText: String,
        appUrl: String?
    ) {
        binding.reloadRow.captionText.text = titleText
        binding.reloadRow.trailingImage.visibility = View.VISIBLE
        binding.reloadRow.root.setOnClickListener { view ->
            openAppBrowser(appUrl, view)
        }
    }

}
