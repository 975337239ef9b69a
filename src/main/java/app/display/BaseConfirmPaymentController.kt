/*
 * Runs a checkout confirmation screen. It loads a quote and the user, shows the chosen payment
 * method in a selector, and on confirm either creates a session or extends an existing one. After
 * success it plays card-brand branding and then finishes the activity. Subclasses supply the quote
 * binding, the confirm click handler and the wallet-only layout. State moves through LiveData on
 * ConfirmPaymentViewModel (quote, processing, loading, session results) and on the activity-scoped
 * SelectedPaymentSharedViewModel (selected method and card, wallet, loading). onCreated must run
 * before onAttach, because it sets the session id, the extending flag, the location client and the
 * shared view model that onAttach and every observer read.
 */
package app.display

import analytics.AnalyticsTracker
import analytics.logResourceEvent
import analytics.logTransaction
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.checkout.applyPaymentItem
import app.checkout.observeCreateSession
import app.checkout.confirmSession
import app.checkout.countdown.CheckoutExpirationCountdown
import app.checkout.exitPaymentFlow
import app.checkout.startPaymentFlow
import app.checkout.observeSessionPayment
import app.checkout.requiresCardVerification
import app.checkout.showConfirmDialog
import app.checkout.showValidationDialog
import paymentmethod.CardMethod
import paymentmethod.GooglePayMethod
import paymentmethod.WalletMethod
import paymentmethod.NewWalletMethod
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.MaterialToolbar
import com.mastercard.sonic.widget.SonicView
import com.visa.SensoryBrandingView
import app.format.PaymentSheetBuilder
import app.format.decapitalizeFirst
import app.format.trimTrailingZeros
import extensions.addDisposable
import messages.UiMessage as ErrorMessages
import extensions.clicks
import extensions.playDiscoverBranding
import extensions.playSensoryBranding
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.acceptedPaymentTypes
import io.parking.core.data.quote.allAcceptedOfferPaymentTypes
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.quote.supportedAcceptedCards
import io.parking.core.data.quote.validWallets
import io.parking.core.data.quote.walletFlags
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.user.User
import io.parking.core.data.wallet.Wallet
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import io.parking.core.utils.ColorHelper
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import permissions.LocationPermissions
import org.json.JSONException
import org.json.JSONObject
import payment.PaymentItem
import ui.base.BaseFragment
import ui.theme.PassTheme
import ui.theme.AppTheme
import wallet.WalletAdapter

/**
 * Base controller for paying a quote. It works in one of two modes, create a session or extend
 * one, chosen once in onCreated from BUNDLE_SESSION_ID.
 */
abstract class BaseConfirmPaymentController : BaseFragment {

    @Inject lateinit var viewModelFactory: ui.base.ViewModelFactory
    @Inject lateinit var viewModel: ConfirmPaymentViewModel
    @Inject lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel
    @Inject lateinit var operatorPreferences: AppPreferences
    @Inject lateinit var sharedPreferences: SharedPreferences
    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    /**
     * Activity-scoped, so every screen of the same FragmentActivity that asks the same factory
     * sees this selection; assigned in onCreated, and reading it before then throws.
     */
    lateinit var paymentSharedViewModel: SelectedPaymentSharedViewModel
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Read from BUNDLE_ADDED_CARD_ID in onCreated. When set, onAttach loads that card and selects
     * it, but only if no card is selected yet.
     */
    private var addedCardId: Long? = null
    /**
     * True when the arguments carry a nonzero BUNDLE_SESSION_ID. For example, 42 means extend
     * session 42, while 0 or a missing key means create a new session.
     */
    var isExtendingSession = false
        private set
    /**
     * Follows the last successfully loaded user: true exactly when that user's paypalId is
     * non-null.
     */
    var hasPaypal = false
        private set
    var hasPaymentOffers = false
    private var sessionId: Long? = null
    /**
     * Set in onCreated and cleared by the first quote. Later quotes that arrive while a method is
     * already selected then skip observeSessionPayment and only stop the processing spinner.
     */
    var isFirstLoad = false
    var customerRepository: WalletAdapter? = null
    var isCommercialZone = false
    var isSessionCard = false
    var showSmsOffer = false
    var showWalletOffer = false
    var showCommercialOffer = false
    var pendingOfferType: String = ""
    /**
     * Replaced by "extend_session_confirm" in onCreated when extending a session.
     */
    var analyticsEventNameValue = "base_create_session_confirm_pay"
    /**
     * Calls analytics() on every access rather than caching the tracker.
     */
    val analyticsTracker: AnalyticsTracker get() = analytics()

    constructor() : super()

    constructor(args: Bundle) : super(args)

    lateinit var paymentSelector: PaymentSelector
    lateinit var confirmButton: LoadingButton
    lateinit var newWallet: View

    /** Adds [disposable] to this screen's [disposables], which are cleared with the screen. */
    fun View.addTo(disposable: io.reactivex.disposables.Disposable?) = disposables.addDisposable(disposable)
    lateinit var nestedScrollView: NestedScrollView
    /**
     * Computed in onCreated from the isCommercialZoneSelected argument; onAttach tints the toolbar
     * icon and the confirm button with it.
     */
    var navigationTint = 0
        private set
    var isPaymentMethodsReady = false
    var cards: List<Card> = emptyList()
    var wallets: List<Wallet> = emptyList()
    /**
     * Observers
     */
    private val loadingObserver = Observer { loading: Boolean? -> setLoadingState(loading!!) }
    /**
     * Maps the view model's loading flag to the confirm button's own spinner, as opposed to the
     * full-screen one.
     */
    private val loadingBoolObserver = Observer { isBoolLoading: Boolean? -> onLoadingChanged(isBoolLoading!!) }
    private val quoteLiveData = Observer { quote: Quote -> onQuoteChanged(quote) }
    private val paymentItemObserver = Observer { item: PaymentItem? -> onPaymentItemChanged(item) }
    /**
     * Observes the shared errorMessageId. Each value clears loading first and then goes to
     * showError as a message resource id.
     */
    private val expirationObserver = Observer { remainingTime: Int? -> onExpirationTimeout(remainingTime!!) }
    private val sharedStateObserver = Observer { state: DisplayState -> onPaymentStateChanged(state) }
    private val sessionResourceObserver = Observer { resource: Resource<Session> -> onSessionResource(resource) }
    /**
     * Not registered in this class; it routes session-extension results to
     * onExtendSessionResource.
     */
    val extendSessionObserver = Observer { sessionResource: Resource<Session> ->
        onExtendSessionResource(sessionResource)
    }

    private fun onLoadingChanged(isBoolLoading: Boolean) {
        confirmButton.setLoading(isBoolLoading)
    }

    abstract fun showWalletOnlyState()

    abstract fun confirmClickListener(): View.OnClickListener

    abstract fun bindQuote(quote: Quote, view: View)

    /**
     * Does nothing until a quote is loaded. Otherwise it passes the quote's wallet flags, zone and
     * id, its supported cards rendered as a string, its accepted methods and valid wallets, and
     * the current selection, so the sheet can mark what is already chosen.
     */
    private fun showPaymentMethodsSheet() {
        val quotePaymentTypes = viewModel.quote.value?.acceptedPaymentMethods
        val quoteWallets = viewModel.quote.value?.validWallets ?: emptyList()
        viewModel.quote.value?.let { quote ->
            mainNavigationEventHandler
                .showPaymentMethods(
                    viewModel.quote.value?.walletFlags ?: emptyList(),
                    router,
                    quote.zoneId,
                    quote.id,
                    viewModel.quote.value?.supportedAcceptedCards?.toString(),
                    quotePaymentTypes,
                    quoteWallets,
                    paymentSharedViewModel.selectedMethod.value,
                    false,
                    this
                )
        }
    }

    /**
     * Loading and error results are ignored, so hasPaypal keeps its previous value until a SUCCESS
     * arrives.
     */
    private fun onUserLoaded(userResource: Resource<User>) {
        if (userResource.status != Status.SUCCESS) return
        val user = userResource.data
        hasPaypal = user?.paypalId != null
    }

    /**
     * Acts on true and on null, and returns only on an explicit false. It reselects the shared
     * selected card as a CardMethod, shows the selector again and restores the standard button
     * text.
     */
    private fun onWalletStatusChanged(isBoolLoading: Boolean?) {
        if (isBoolLoading == false) return
        val card: Card = paymentSharedViewModel.selectedCard.value!!
        paymentSharedViewModel.selectPaymentMethod(CardMethod(card))
        paymentSharedViewModel.setSelectedCard(paymentSharedViewModel.selectedCard.value!!)
        paymentSelector.visibility = View.VISIBLE
        confirmButton.buttonText = getString(R.string.auto_recharge_button_text)
    }

    private fun onMasterCardClick(view: View) {
        showValidationDialog()
    }

    private fun onBackClick(view: View) {
        handleBack()
    }

    /**
     * Acts on true or null. It shows the button spinner and then stops observing the shared
     * loading flag, so this handler proceeds to onPaymentSelected at most once per registration.
     */
    private fun onLoadingStateChanged(view: View, isBoolLoading: Boolean?) {
        if (isBoolLoading == false) return
        confirmButton.setLoading(true)
        paymentSharedViewModel.loading.removeObservers(this)
        onPaymentSelected(view)
    }

    /**
     * The spinner and the content swap visibility. Content becomes INVISIBLE, not GONE, so the
     * layout keeps its size while loading.
     */
    private fun setLoadingState(loading: Boolean) {
        view?.findViewById<ProgressBar>(R.id.loading_spinner)?.visibility = if (loading) View.VISIBLE else View.GONE
        view?.findViewById<LinearLayout>(R.id.content_layout)?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        nestedScrollView.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Clears loading before showing the error, so the confirm button is usable again once the
     * message appears.
     */
    private fun onExpirationTimeout(remainingTime: Int) {
        viewModel.loading.postValue(false)
        showError(remainingTime)
    }

    /**
     * The callback ignores its status argument, so the session completes through
     * onSessionSucceededCheck whatever status is reported.
     */
    private fun onSonicResult(session: Session) {
        sonicController.q(view?.findViewById<SonicView>(R.id.sonic_sheet_view), object : O9.a_2 {
            override fun a(status: Int) {
                onSessionSucceededCheck(session)
            }
        })
    }

    /**
     * The callback also ignores its status and hands the session to onSonicResult. Completion
     * therefore waits for two sonicController callbacks in a row.
     */
    private fun showSonicSheet(sessionData: Session) {
        sonicController.w(
            M9.k_2.SOUND_AND_ANIMATION,
            "checkout",
            M9.f_2.PRODUCTION,
            sonicMerchant,
            false,
            activity as Context,
            object : O9.b_2 {
                override fun a(status: Int) {
                    onSonicResult(sessionData)
                }
            }
        )
    }

    /**
     * Rebinds the views on every quote before branching. When extending, it only forwards
     * sessionId. When not extending, a repeat quote that arrives while a method is selected just
     * stops the spinner. The first quote, or any quote with nothing selected, goes on to
     * observeSessionPayment.
     */
    private fun onQuoteChanged(quote: Quote) {
        view?.let { bindQuote(quote, it) }
        run {
            view?.findViewById<LinearLayout>(R.id.ads_view_container)?.visibility = View.GONE
        }
        // Extension returns early here, so isFirstLoad is never cleared and observeSessionPayment
        // never runs in that mode.
        if (isExtendingSession) {
            sessionId?.let {
                viewModel.setSessionId(it)
            }
            return
        }
        if (!isFirstLoad && paymentSharedViewModel.selectedMethod.value != null) {
            viewModel.processing.postValue(false)
            return
        }
        isFirstLoad = false
        observeSessionPayment(quote)
    }

    /**
     * Runs on every change of the shared selection. It updates the selector and the offer banner,
     * then decides whether to proceed to payment without a tap.
     */
    private fun onPaymentItemChanged(item: PaymentItem?) {
        // Wallet-only quotes hide the selector entirely and use the reload text; every other quote
        // shows it with the standard text.
        if (viewModel.quote.value?.isWalletOnly() == true) {
            paymentSelector.visibility = View.GONE
            confirmButton.buttonText = getString(R.string.reaload_auto_recharge_button_text)
        } else {
            paymentSelector.visibility = View.VISIBLE
            confirmButton.buttonText = getString(R.string.auto_recharge_button_text)
        }

        // When extending, the caret is hidden so the selector no longer looks like a picker. Its
        // click handler stays attached.
        if (isExtendingSession) {
            paymentSelector.caretVisibility = View.GONE
        }
        item?.let { paymentItem ->
            paymentSelector.paymentItem = paymentItem
            applyPaymentItem(paymentItem)

            // Without BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS the offer is hidden. With it, the title
            // takes BUNDLE_LOCATION_TYPE with a lowercased first letter.
            if (!args.getBoolean("BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS")) {
                view?.findViewById<View>(R.id.new_wallet_container)?.visibility = View.GONE
            } else {
                view?.findViewById<View>(R.id.new_wallet_container)?.findViewById<TextView>(R.id.info_text)?.text =
                    view?.resources?.getString(
                        R.string.wallet_offer_title,
                        args.getString("BUNDLE_LOCATION_TYPE")?.decapitalizeFirst()
                    )
            }
        }
        // With the wallet offer enabled, PayPal available and an item in the selector, the payment
        // proceeds at once and the token check below is skipped.
        if (showWalletOffer && paymentSharedViewModel.paypalAvailable.value == true && paymentSelector.paymentItem != null) {
            paymentSharedViewModel.setLoading(false)
            view?.let { onPaymentSelected(it) }
            return
        }
        // Continue only when the selected method already carries a token
        if ((item as? GooglePayMethod)?.token.isNullOrEmpty() &&
            (item as? NewWalletMethod)?.purchaseData?.token.isNullOrEmpty() &&
            (item as? WalletMethod)?.token.isNullOrEmpty()
        ) {
            // Reached for a null item, a card, or a wallet or Google Pay method without a token. A
            // CardMethod, for example, makes all three casts null, so every isNullOrEmpty is true
            // and the screen waits for the confirm tap.
            return
        }

        // A method that already carries a token, such as one returned from Google Pay, proceeds
        // automatically.
        view?.let { onPaymentSelected(it) }
    }

    /**
     * Restores the payment method used by a previous session, in order of precedence: card, then
     * wallet, then the Google Pay third party. Statuses other than SUCCESS are ignored.
     */
    private fun onSessionResource(sessionResource: Resource<Session>) {
        when (sessionResource.status) {
            Status.SUCCESS -> {
                viewModel.processing.postValue(false)
                if (sessionResource.data?.card != null) {
                    sessionResource.data?.card?.let { card ->
                        paymentSharedViewModel.selectPaymentMethod(CardMethod(card))
                        paymentSharedViewModel.setSelectedCard(card)
                    }
                } else if (sessionResource.data?.wallet != null) {
                    sessionResource.data?.wallet?.let { wallet ->
                        paymentSharedViewModel.selectPaymentMethod(WalletMethod(wallet))
                        paymentSharedViewModel.updateWallet(wallet)
                        // A restored wallet on a wallet-only quote also switches the subclass into
                        // its wallet-only layout.
                        if (viewModel.quote.value?.isWalletOnly() == true) {
                            showWalletOnlyState()
                        }
                    }
                } else if (sessionResource.data?.thirdParty != null &&
                    sessionResource.data?.thirdParty == "GOOGLEPAY".lowercase()
                ) {
                    // The restored Google Pay method has an empty token, so onPaymentItemChanged
                    // returns before paying and the user must still confirm.
                    paymentSharedViewModel.selectPaymentMethod(GooglePayMethod(""))
                }
            }

            else -> {
            }
        }

    }

    /**
     * Tells QuoteSessionViewModel how checkout ended. SMS preferences pass the new session id and
     * true, app review passes showAppReview, and any other state uses the defaults. The activity
     * finishes on both branches below.
     */
    private fun onPaymentStateChanged(state: DisplayState) {
        if (state is DisplaySmsPreferences) {
            confirmPaymentSharedViewModel.setNewSessionId(state.sessionId)
            confirmPaymentSharedViewModel.finishPayment(true)
        } else if (state is DisplayAppReview) {
            confirmPaymentSharedViewModel.finishPayment(showAppReview = true)
        } else {
            confirmPaymentSharedViewModel.finishPayment()
        }
        if (args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            onPaymentSessionCompleted()
        }
    }

    /** Checkout is over: its screen closes, back to the screen that opened it. */
    private fun onPaymentSessionCompleted() {
        activity?.finish()
    }

    /**
     * From Android 13 (TIRAMISU) on, a missing POST_NOTIFICATIONS grant triggers a request under
     * code 101 and stops here. onRequestPermissionsResult then resumes the confirmation whatever
     * the user chose.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    activity as Context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
                return
            }
        }
        startConfirmPayment()
    }

    /**
     * A quote whose first payment option totals 0.0f is confirmed even with no method selected. A
     * paid quote with no method shows the required-method alert instead. For example, a total of
     * 3.5 with a null item alerts, while a total of 0.0 confirms with the null item.
     */
    private fun startConfirmPayment() {
        analyticsTracker.logEvent("create_session_confirm_payment")
        val quote = viewModel.quote.value
        view?.let { currentView ->
            quote?.let { addedQuote ->
                if (addedQuote.paymentOptions?.firstOrNull()?.total == 0.0f) {
                    confirmSession(paymentSelector.paymentItem)
                } else if (paymentSelector.paymentItem == null) {
                    analyticsTracker.logEvent("create_session_confirm_payment_required")

                    showAlert(ErrorMessages.of(resources?.getString(R.string.payment_method_required_error) ?: ""))
                } else {
                    confirmSession(paymentSelector.paymentItem)
                }
            }
        }
    }

    /**
     * Handles the result of extending a session. Success with data plays branding, while success
     * with no data and any failure without a usable error show generic errors.
     */
    private fun onExtendSessionResource(sessionResource: Resource<Session>) {
        when (sessionResource.status) {
            Status.SUCCESS -> {
                val session = sessionResource.data
                session?.let { onSessionSucceeded(it) }
                if (session == null) {
                    showGenericError()
                }
            }

            Status.ERROR -> {
                analyticsTracker.logResourceEvent("extend_session_confirm_pay_error", sessionResource)
                sessionResource.error?.let {
                    val code: Int = it.code
                    // A 4xx code whose message equals "Quote Expired" opens the confirm dialog,
                    // and any other 4xx, such as 409, shows the duplicate-transaction message.
                    // Codes outside 400..499, such as 500, show the generic error.
                    if (code in 400..499) {
                        if (sessionResource.message ==
                            ErrorCode.QUOTE_EXPIRED.errorType
                        ) {
                            showConfirmDialog()
                        } else {
                            showError(R.string.duplicate_transaction_error)
                        }
                    } else {
                        showGenericError()
                    }
                } ?: showGenericError()
            }

            else -> {
            }
        }
    }

    /**
     * Chooses the branding by the card's type, matched exactly against lowercase strings. A
     * session without a card has a null type, fails every equals check and takes the sensory
     * branding branch. Each branch hides the other two brand views.
     */
    private fun onSessionSucceeded(d: Session) {
        when {
            d.card?.type.equals("mastercard") -> {
                view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.spb_sheet_view)?.visibility = View.GONE
                view?.findViewById<SonicView>(R.id.sonic_sheet_view)?.visibility = View.VISIBLE
                showSonicSheet(d)
            }

            d.card?.type.equals("discover") || d.card?.type.equals("diners") -> {
                view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)?.visibility = View.GONE
                view?.findViewById<SonicView>(R.id.sonic_sheet_view)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.spb_sheet_view)?.visibility = View.VISIBLE
                view?.findViewById<VideoView>(R.id.spb_video_view)?.playDiscoverBranding(activity) {
                    onSessionSucceededCheck(d)
                }
            }

            else -> {
                view?.findViewById<SonicView>(R.id.sonic_sheet_view)?.visibility = View.GONE
                view?.findViewById<RelativeLayout>(R.id.spb_sheet_view)?.visibility = View.GONE
                view?.findViewById<SensoryBrandingView>(R.id.sensory_branding_view)
                    ?.playSensoryBranding(activity, d.card) {
                        onSessionSucceededCheck(d)
                    }
            }
        }
    }

    /**
     * Only the last transaction of the session is logged.
     */
    private fun onSessionSucceededCheck(session: Session) {
        session.transactions?.let { transactions ->
            transactions.lastOrNull()?.let { transaction ->
                analyticsTracker.logTransaction(session, transaction)
            }
        }
        // Runs after the transaction is logged and before finishPayment, so both ids are set by
        // the time the result is read.
        if (viewModel.quote.value?.isWalletOnly() == true) {
            // Wallet-only quotes record the wallet's quote in addition to, not instead of, the
            // normal session id below.
            confirmPaymentSharedViewModel.setQuoteId(viewModel.quote.value?.id)
        }
        confirmPaymentSharedViewModel.setSessionId(session.id)
        confirmPaymentSharedViewModel.finishPayment()
        if (args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS")) {
            activity?.finish()
        } else {
            onPaymentSessionCompleted()
        }

    }

    /**
     * Compares type with localized string resources, so callers must pass those same resource
     * strings. Any other value does nothing.
     */
    fun selectPaymentOption(type: String, show: Boolean) {
        when (type) {
            // Selects Google Pay with an empty token and opens the wallet purchase only when show
            // is true. Without a quote id, nothing happens.
            getString(R.string.commercial_account) -> {
                viewModel.quoteId?.let {
                    paymentSharedViewModel.selectPaymentMethod(
                        GooglePayMethod(
                            ""
                        )
                    )
                    if (show)
                        mainNavigationEventHandler.showWalletPurchase(
                            router, it,
                            this
                        )
                }
            }

            getString(R.string.recharge_account_title) -> {
                // Opens card entry for the current quote and its supported cards; show decides
                // whether the previous selection screen is closed.
                mainNavigationEventHandler.addCard(
                    router,
                    viewModel.quoteId, viewModel.quote.value?.supportedAcceptedCards?.toString(), true,
                    closePreviousSelection = show
                )
            }

            getString(R.string.sms_only_title) -> {
                mainNavigationEventHandler.showSmsOnly(
                    router,
                    viewModel.quoteId,
                    show, false, false, false
                )
            }

        }
    }

    /**
     * Does nothing unless the warning is enabled. The composition is disposed when the view tree's
     * lifecycle is destroyed, and the countdown's callback opens the refresh-page dialog.
     */
    protected fun prepareCheckoutExpirationCountdownTimer(checkoutExpirationView: ComposeView) {
        if (!viewModel.isCheckoutExpirationWarningEnabled()) return
        checkoutExpirationView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        checkoutExpirationView.setContent {
            PassTheme {
                CheckoutExpirationCountdown(viewModel.expirationCountdown, {
                    showConfirmDialog(R.string.refresh_page_title, false, false)
                }, Modifier.fillMaxWidth().background(AppTheme.colors.background))
            }
        }
    }

    /**
     * Request code 111 carries the Google Pay result. Loading is cleared first, so a cancelled
     * result simply ends the spinner without any message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111) {
            viewModel.loading.postValue(false)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    data?.let {
                        try {
                            // The token is read from paymentMethodData.tokenizationData.token in
                            // the returned JSON. Loading is then turned back on while the shared
                            // view model applies the token.
                            PaymentData.getFromIntent(it)?.toJson()?.let { json ->
                                val token: String = JSONObject(json).getJSONObject("paymentMethodData")
                                    .getJSONObject("tokenizationData")
                                    .getString("token")
                                viewModel.loading.postValue(true)
                                paymentSharedViewModel.updatePaymentWithGPayToken(token)
                            }

                        } catch (e: JSONException) {
                            viewModel.loading.postValue(false)
                            showError(ErrorCode.PAYMENT_FAILED.errorString)
                        }
                    }
                }

                AutoResolveHelper.RESULT_ERROR -> showError(ErrorCode.PAYMENT_FAILED.errorString)
            }
        }
    }

    /**
     * When extending, this needs both sessionId and a loaded quote. Only wallet and Google Pay
     * items pass a token, and cards pass null. When creating, it either confirms directly or first
     * opens verification for the selected card.
     */
    fun onPaymentSelected(view: View) {
        if (isExtendingSession) {
            analyticsTracker.logEvent("extend_session_confirm_pay")
            sessionId?.let { id ->
                viewModel.quote.value?.let { quote ->
                    val token: String? = when (paymentSelector.paymentItem) {
                        is WalletMethod -> (paymentSelector.paymentItem as? WalletMethod)?.token
                        is GooglePayMethod -> (paymentSelector.paymentItem as? GooglePayMethod)?.token
                        else -> null
                    }
                    startPaymentFlow(id, quote, paymentSelector.paymentItem?.type, token, view)
                }
            }
        } else {
            // When no card verification is needed, this goes through the notification-permission
            // step, which then calls startConfirmPayment.
            if (!requiresCardVerification()) {
                requestNotificationPermission()
                return
            }
            paymentSharedViewModel.selectedCard.value?.let { card ->
                mainNavigationEventHandler.showCardVerification(router, card.id, true)
            }
        }
    }

    /**
     * Wires the views and observers every time the view attaches. reObserve is used so that
     * repeated attaches do not stack duplicate observers on the same LiveData.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        analyticsTracker.logEvent("create_session_pay")

        val toolbar = view.requireViewById<MaterialToolbar>(R.id.toolbar)
        confirmButton = view.requireViewById(R.id.confirm_button)
        paymentSelector = view.requireViewById(R.id.payment_selector)
        newWallet = view.requireViewById(R.id.new_wallet_container)
        nestedScrollView = view.requireViewById(R.id.nested_scroll_view)
        val fromActiveSessionsFragment =
            args.getBoolean("BUNDLE_FROM_ACTIVE_SESSIONS", false)
        setupToolbar(toolbar, addToolbarArrow = true, fromActiveSessionsFragment = fromActiveSessionsFragment)
        toolbar.navigationIcon?.setTint(navigationTint)


        viewModel.processing.reObserve(this, loadingObserver)
        // Shows the full-screen spinner until the first quote reaches onQuoteChanged.
        viewModel.processing.postValue(true)
        viewModel.loading.reObserve(this, loadingBoolObserver)
        viewModel.quote.reObserve(this, quoteLiveData)
        viewModel.loadUser(true).observe(this) { userResource: Resource<User> ->
            onUserLoaded(userResource)
        }

        // A different quote id, for example an old 5 and a new 7, sets the new id and clears the
        // shared selection, so a method chosen for another quote is not reused.
        args.getLong("BUNDLE_QUOTE_ID").let { newQuoteId ->
            viewModel.quoteId.let { oldQuoteId ->
                if (oldQuoteId != newQuoteId) {
                    viewModel.setQuoteId(args.getLong("BUNDLE_QUOTE_ID"))
                    paymentSharedViewModel.reset()
                }
            }
        }

        confirmButton.setButtonColor(navigationTint)
        paymentSharedViewModel.walletReady.reObserve(this, Observer { isBoolLoading: Boolean? -> onWalletStatusChanged(isBoolLoading) })

        paymentSharedViewModel.selectedMethod.reObserve(this, paymentItemObserver)
        paymentSharedViewModel.errorMessageId.reObserve(this, expirationObserver)
        // Wallet items open a two-choice sheet (another method, or the wallet), and every other
        // item opens the full payment-methods sheet directly.
        disposables.addDisposable(paymentSelector.clicks().subscribe {
            analyticsTracker.logEvent("create_session_add_payment")
            if (paymentSelector.paymentItem !is NewWalletMethod && paymentSelector.paymentItem !is WalletMethod) {
                showPaymentMethodsSheet()
            } else {
                activity?.let { currentActivity ->
                    val builder = PaymentSheetBuilder(currentActivity)
                    builder.headerLayoutRes = null
                    builder.setCards(
                        listOf(
                            getString(R.string.other_payment_method_label),
                            getString(R.string.new_wallet_purchase_item)
                        )
                    )
                    builder.itemClickListener = { _, position ->
                        val item = builder.commonItems[position]
                        when (item) {
                            getString(R.string.other_payment_method_label) -> {
                                showPaymentMethodsSheet()
                            }

                            // An existing wallet opens that wallet's page, while a new-wallet item
                            // starts a wallet purchase for the current quote.
                            getString(R.string.new_wallet_purchase_item) -> {
                                if (paymentSelector.paymentItem is WalletMethod) {
                                    paymentSharedViewModel.wallet?.let { wallet ->
                                        mainNavigationEventHandler.showWallet(router, wallet.id)
                                    }
                                } else {
                                    viewModel.quoteId?.let {
                                        mainNavigationEventHandler.showWalletPurchase(
                                            router, it,
                                            this@BaseConfirmPaymentController
                                        )
                                    }
                                }

                            }
                        }
                    }
                    builder.build().show()
                    builder.build()
                }
            }
        })

        // The subclass decides what confirming does; this class only attaches its listener.
        confirmButton.button?.setOnClickListener(confirmClickListener())

        // Uses only the last known location and only when location permission is already granted.
        // A null location leaves the view model's location unchanged.
        if (LocationPermissions.isGranted(activity as Context)) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    location?.let { foundLocation ->
                        viewModel.setLocation(foundLocation)
                    }
                }
        }

        view.findViewById<View>(R.id.button_back)?.setOnClickListener { onBackClick(it) }
        view.findViewById<View>(R.id.master_card)?.setOnClickListener { onMasterCardClick(it) }
        // Both flags are read at attach time. The config load further down can change
        // showWalletOffer but does not reopen these dialogs.
        if (showSmsOffer)
            showValidationDialog()
        if (showCommercialOffer)
            showConfirmDialog()

        viewModel.getAfterSessionState().reObserve(this, sharedStateObserver)

        viewModel.setAfterSessionFlag(args.getBoolean("BUNDLE_ZONE_SMS_ENABLED"))

        viewModel.sessionResult.reObserve(this, sessionResourceObserver)
        // Applies the card only if nothing is selected yet. An ERROR result that still carries
        // data is applied as well.
        addedCardId?.let {
            viewModel.getCard(it).observe(this) { cardResource: Resource<Card> ->
                when (cardResource.status) {
                    Status.SUCCESS, Status.ERROR -> {
                        if (paymentSharedViewModel.selectedCard.value == null) {
                            cardResource.data?.let { singleCard ->
                                paymentSharedViewModel.selectPaymentMethod(CardMethod(singleCard))
                                paymentSharedViewModel.setSelectedCard(singleCard)
                            }
                        }
                    }

                    else -> {
                    }
                }
            }
        }
        paymentSharedViewModel.loading.reObserve(this, Observer { isBoolLoading: Boolean? ->
            onLoadingStateChanged(
                view,
                isBoolLoading
            )
        })

        // ERROR is treated like SUCCESS here. Without data, each flag falls back to false;
        // otherwise a flag is true when its key appears in hiddenShortcutSources.
        viewModel.getAppSettingsRepository().loadConfig().observe(this) { configResource ->
            when (configResource.status) {
                Status.SUCCESS, Status.ERROR -> {
                    this.isCommercialZone = configResource.data?.hiddenShortcutSources?.contains("commercial_zone_enabled") ?: false
                    this.showWalletOffer = configResource.data?.hiddenShortcutSources?.contains("wallet_offer_enabled") ?: false
                    this.isSessionCard = configResource.data?.hiddenShortcutSources?.contains("session_card_enabled") ?: false
                }

                else -> {}
            }
        }
    }


    /**
     * Detaches the selection, shared loading and session-result observers so the next onAttach
     * registers them afresh.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        paymentSharedViewModel.selectedMethod.removeObserver(paymentItemObserver)
        paymentSharedViewModel.loading.removeObservers(this)
        viewModel.sessionResult.removeObservers(this)
    }

    /**
     * Pays [amount] in [currency] with Google Pay (a wallet's reload, or the quote): Google Pay can't
     * be had here (its stand-in is never ready), so the payment fails as Google Pay's error result does.
     */
    @Suppress("UNUSED_PARAMETER")
    fun processWalletPayment(amount: Float, currency: String, countryCode: String, acceptedCards: List<String>) {
        showError(ErrorCode.PAYMENT_FAILED.errorString)
    }

    /**
     * Commercial quotes use the offer payment types. A missing quote yields an empty list, and
     * each type is passed through trimTrailingZeros.
     */
    fun getPaymentTypes(isCommercial: Boolean): List<String> {
        return (
            if (isCommercial)
                viewModel.quote.value?.allAcceptedOfferPaymentTypes
                    ?: emptyList()
            else
                viewModel.quote.value?.acceptedPaymentTypes ?: emptyList()
        ).map { it.trimTrailingZeros() }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Resumes the confirmation for code 101 without checking grantResults, so a denied
        // permission still continues to payment.
        if (requestCode == 101) {
            startConfirmPayment()
        }
    }

    /**
     * Must run before onAttach. It reads the arguments, picks create or extend mode, and builds
     * the location client and the activity-scoped shared view model.
     */
    override fun onCreated() {
        super.onCreated()
        // Bundle.getLong returns 0 for a missing key, so sessionId is never null after this line
        // and extend mode depends only on the value being nonzero.
        sessionId = args.getLong("BUNDLE_SESSION_ID")
        addedCardId = args.getLong("BUNDLE_ADDED_CARD_ID")
        val currentSessionId = sessionId
        isExtendingSession = currentSessionId != null && currentSessionId != 0L
        if (isExtendingSession) {
            analyticsEventNameValue = "extend_session_confirm"
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)
        // Injection (BaseFragment's, before onCreated) has filled the lateinit viewModelFactory
        // that the call below reads.
        activity?.let {
            // Throws "Invalid Activity" when there is no activity. The cast also fails if the
            // activity is not a FragmentActivity.
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(SelectedPaymentSharedViewModel::class.java)
        }?.let { sharedViewModel ->
            paymentSharedViewModel = sharedViewModel
            isFirstLoad = true
            navigationTint = ColorHelper.getTint(activity as Context, args.getBoolean("isCommercialZoneSelected"))
        } ?: throw Exception("Invalid Activity")
    }

    /**
     * errorType is compared with a resource's message text, as for QUOTE_EXPIRED in
     * onExtendSessionResource; errorString is the string resource shown to the user.
     */
    enum class ErrorCode(val errorType: String, val errorString: Int) {
        AUTO_RECHARGE("Auto recharge disabled", R.string.auto_recharge_disabled_error),
        BLACKLIST_ACCOUNT("Blacklisted account.", R.string.error_account_blacklist),
        CARD_DECLINED("Card declined", R.string.card_declined_error),
        DUPLICATE_TRANSACTION("Duplicate transaction", R.string.duplicate_transaction_error),
        INVALID_CARD_ADDRESS("Invalid card address", R.string.invalid_card_address_error),
        INVALID_EXPIRATION_DATE(
            "Invalid card expiration date",
            R.string.invalid_card_expiration_date_error
        ),
        INVALID_CARD_NUMBER("Invalid card number", R.string.invalid_card_number_error),
        INVALID_CARD_TYPE("Invalid card type", R.string.invalid_card_type_error),
        QUOTE_EXPIRED("Quote Expired", R.string.quote_expired_error),
        REPARK_LOCKOUT("Repark lockout", R.string.repark_lockout_error),
        PAYMENT_FAILED("", R.string.payment_failed_error),
    }

    companion object
}
