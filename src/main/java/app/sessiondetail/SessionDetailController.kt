/*
 * Renders the detail screen for one parking session, either a regular session or an open session,
 * from a single SessionDetailState LiveData supplied by the view model. onCreated registers
 * sessionStateObserver, and onAttach starts loading with loadSession or loadOpenSession plus
 * loadAccountData. onAttach also wires pull-to-refresh and the shared quote and payment view
 * models, and reopens any dialog whose flag was left set. Each state emission goes either to
 * showSession or to bindOpenSessionHeader, which build the header, the summary rows, the payment
 * row and the action carousel, and it also handles one-off results such as stop, wallet check, SMS
 * registration, saved sessions and quote errors. Carousel taps go through onCarouselItemClick to
 * dialogs, navigation or view-model calls, and updateActionItems recomputes the tiles from the
 * latest state whenever user or saved-session data change.
 */
package app.sessiondetail

import activesession.ActiveSessionViewModel
import app.rate.viewmodel.AddTimeController
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.sessiondetail.SessionDetailContract.SessionDetailState
import ui.base.BaseFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.format.PaymentSheetBuilder
import app.format.formatPrice
import app.format.formatAmount
import app.format.openInBrowser
import app.format.formatTimeOrDate
import app.format.getCountryCode
import app.format.getLanguageCode
import app.format.isAlphanumericCode
import app.format.isValidEmail
import app.format.showConfirmDialog
import app.settings.SettingsMapper
import databinding.DialogEmailReceiptsBinding
import databinding.DialogValidationCodeBinding
import databinding.ViewHistoryDetailBinding
import databinding.ViewSessionTimeHeaderBinding
import app.ui.spacing.TrailingSpacingDecoration
import extensions.DisposableExtensions
import extensions.addDisposable
import extensions.bindSession
import extensions.clicks
import extensions.displayName
import extensions.formatDetails
import extensions.locationTitle
import extensions.toQrCode
import extensions.zoneAddress
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.session.Transaction
import io.parking.core.data.session.opensession.OpenSessionDetails
import io.parking.core.data.user.UserSettings
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.hasErrors
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.details.DetailsView
import io.parking.core.config.AppPreferences
import io.parking.core.utils.viewBinding
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import logging.Logger
import snackbar.SnackbarMessage
import navigation.MainNavigationEventHandler
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import paymentmethod.CardMethod
import paymentmethod.WalletMethod
import app.display.QuoteSessionViewModel

/**
 * A controller built from an args Bundle. It animates the toolbar elevation as its own scroll
 * listener, and it is the RateListener handed to openAddTime so that a closed rate comes back
 * through onRateDismissed.
 */
class SessionDetailController(args: Bundle) : BaseFragment(args),
    ViewTreeObserver.OnScrollChangedListener,
    AddTimeController.RateListener {

    companion object {
        /**
         * Packs the screen arguments under fixed keys that are read back through args. sessionId
         * and platformSessionId are stored only when non-null, so readers get their defaults for
         * missing values: -1L for SESSION_ID in onAttach and in the export path, 0 in
         * showOpenSessionDetails, and an empty string for PLATFORM_SESSION_ID.
         */
        fun newInstance(
            sessionId: Long?,
            platformSessionId: String? = null,
            fromActiveSessions: Boolean = false,
            isAppUsingV3RatePicker: Boolean = false,
            isOpenSession: Boolean = false
        ): SessionDetailController {
            val bundle = Bundle()
            if (sessionId != null) {
                bundle.putLong("SESSION_ID", sessionId)
            }
            if (platformSessionId != null) {
                bundle.putString("PLATFORM_SESSION_ID", platformSessionId)
            }
            bundle.putBoolean("FROM_ACTIVE_SESSIONS", fromActiveSessions)
            bundle.putBoolean("IS_APP_USING_V3_RATEPICKER", isAppUsingV3RatePicker)
            bundle.putBoolean("IS_OPEN_SESSION", isOpenSession)
            return SessionDetailController(bundle)
        }
    }

    /**
     * Source of the SessionDetailState LiveData. Almost every method rereads the latest value
     * through getSessionStateObservable().value rather than caching data in fields.
     */
    @Inject lateinit var viewModel: SessionDetailContract
    @Inject lateinit var sharedPreferences: SharedPreferences
    /**
     * Shared with the confirm-payment flow. It carries the quote id read in onQuoteIdChanged and
     * the result read in confirmPaymentObserver.
     */
    @Inject lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel
    /**
     * After a successful stop it is posted the value true through sessionStopped().
     */
    @Inject lateinit var sessionDetailSharedViewModel: ActiveSessionViewModel
    @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    /**
     * Builds the subtitle of the SMS alerts tile from the user's UserSettings.
     */
    @Inject lateinit var smsTileHelper: SmsPreferencesUpdate

    override val screenName = "parking_transaction_detail"
    private lateinit var scrollView: NestedScrollView
    /**
     * Holds the scroll offset captured only when an elevation animation starts. Zero means the
     * toolbar is currently flat, so the field works as the flat/raised switch in onScrollChanged.
     */
    private var lastScrollY = 0
    /**
     * The running one-second countdown. It is disposed before a replacement starts and again in
     * onDetach, so at most one countdown updates the header.
     */
    private var subscription: Disposable? = null

    /**
     * These flags record which dialogs are open so that onAttach can reopen them after the view is
     * rebuilt.
     */
    private var showCreateValidation = false
    /**
     * Mirrors the text typed in the validation dialog so it is restored when onAttach reopens the
     * dialog. The dialog's dismiss listener resets it to empty.
     */
    private var licensePlate = ""
    private var showEmailDialog = false
    /**
     * Mirrors the text typed in the email dialog for the same reopen path, and is cleared on
     * dismiss.
     */
    private var emailAddress = ""
    private var showStopDialog = false
    private var showCurbsideDialog = false
    /**
     * Kept so that stop results arriving in sessionStateObserver can show the dialog's progress
     * bar and dismiss it.
     */
    private var stopDialog: AlertDialog? = null
    /**
     * A single adapter instance reused across every rebind. The hasObservers check in
     * setupCarousel depends on it being the same object each time.
     */
    private val detailPickerAdapter = DetailPickerAdapter()
    /**
     * Copied from the quickParkEnabled feature flag in onAttach. It gates both the save/remove
     * tile and the park-again button.
     */
    private var allowSaveSession = false
    /**
     * Chooses between the save tile and the remove tile. It is set from the saved-sessions list
     * and from save and delete results.
     */
    private var isSessionSaved = false
    /**
     * Starts true, so the save tile is built disabled until saved sessions finish loading. It is
     * passed to the tile builders as isSaveButtonDisabled.
     */
    private var isLoadingSavedSessions = true
    /**
     * Id of the saved-session entry that matches this session, used when deleting it. It is null
     * when the session is not saved.
     */
    private var platformSessionId: String? = null

    private val historyDetailBinding by viewBinding(ViewHistoryDetailBinding::bind)

    /**
     * Handles every state emission in a fixed order: the main render, the open-session header,
     * one-off results, the quote id, errors, saved sessions and finally the refresh indicator.
     * Session and open-session data are read with peekContent, so each emission re-renders them.
     * Several handlers ignore LOADING entirely.
     */
    private val sessionStateObserver = Observer<SessionDetailState> { state ->
        val session = state.session?.peekContent()?.data
        val isOpenSession = state.isOpenSession
        // A regular session is rendered only when the IS_OPEN_SESSION argument is false, so open
        // sessions are drawn solely through the openSessionDetails branch below.
        // state.isOpenSession is still passed to the header binder.
        if (session != null && !args.getBoolean("IS_OPEN_SESSION", false)) {
            val zoneType = viewModel.getLocationType(activity as Context)
            showSession(session, zoneType, isOpenSession)
        }

        state.openSessionDetails?.peekContent()?.data?.let { openSession ->
            val zoneType = viewModel.getLocationType(activity as Context)
            bindOpenSessionHeader(openSession, zoneType)
        }

        // SMS registration result: success shows the registered snackbar, and does so only when
        // resources are available; an error shows the generic error.
        state.smsRegistration?.contentOrNull?.let {
            when (it.status) {
                Status.SUCCESS -> {
                    resources?.getString(R.string.smsalert_registered)?.let { message ->
                        showSnackMessage(SnackbarMessage.fromText(message))
                    }
                }
                Status.ERROR -> showGenericError()
                Status.LOADING -> {
                }
                else -> {
                }
            }
        }
        // Result of the wallet check made before extending a session. It acts only when both a
        // loaded session id and a response exist. On success, a wallet with errors shows the
        // bad-payment snackbar, and any other success opens add-time without the v3 rate-picker
        // flag that the carousel path passes.
        state.walletUpdate?.let { event ->
            val sessionId = state.session?.peekContent()?.data?.id
            val response = event.peekContent()
            if (sessionId != null && response != null) {
                when (response.status) {
                    Status.SUCCESS -> {
                        val wallet = response.data
                        if (wallet != null && wallet.hasErrors()) {
                            showSnackMessage(
                                SnackbarMessage.fromText(
                                    resources?.getString(R.string.generic_bad_payment_method_no_name) ?: ""
                                )
                            )
                        } else {
                            analytics().logEvent("parking_session_active_details_extend")
                            mainNavigationEventHandler.openAddTime(
                                router,
                                sessionId,
                                this@SessionDetailController
                            )
                        }
                    }
                    Status.ERROR -> {
                        // Client-range codes map to the payment error and everything else to the
                        // generic error, e.g. 402 shows the payment error and 503 the generic one.
                        // A missing code shows nothing.
                        response.error?.code?.let {
                            if (it in 400..499) showPaymentError()
                            else showGenericError()
                        }
                    }
                    Status.LOADING -> {
                    }
                    else -> {
                    }
                }
            }
        }
        // Stop-parking result. LOADING turns the open dialog into a progress state, ERROR
        // dismisses it with a generic error, and SUCCESS posts to the shared view model, shows a
        // summary, dismisses and goes back.
        state.stopResponse?.contentOrNull?.let { result ->
            when (result.status) {
                Status.SUCCESS -> {
                    analytics().logEvent("parking_session_active_stop_confirm")
                    sessionDetailSharedViewModel.sessionStopped().postValue(true)
                    result.data?.let {
                        // The summary toast wins; the canceled check only runs when it could not be shown
                        it.session?.let { newSession ->
                            applicationContext?.let { ctx ->
                                val amount = formatPrice(newSession.total ?: 0f, newSession.currency, ctx)
                                activity?.let { activityNotNull ->
                                    showSnackMessage(
                                        SnackbarMessage.fromText(
                                            activityNotNull.resources.getString(R.string.session_summary, amount)
                                        )
                                    )
                                }
                            }
                        } ?: run {
                            // Reached only when the stop response carries no session: a canceled
                            // flag gives the canceled message and anything else a generic error.
                            if (it.canceled == true) {
                                activity?.let { ctx ->
                                    showSnackMessage(
                                        SnackbarMessage.fromText(ctx.resources.getString(R.string.session_canceled))
                                    )
                                }
                            } else {
                                showGenericError()
                            }
                        }
                    }

                    // Dismissal and back navigation run for every successful stop, whichever
                    // message was shown.
                    stopDialog?.dismiss()
                    navigateBack()
                }
                Status.ERROR -> {
                    stopDialog?.dismiss()
                    showGenericError()
                }
                // While stopping, the confirm button becomes INVISIBLE, keeping its layout space,
                // and the progress bar takes its place. The dialog must still be open for this to
                // show anything.
                Status.LOADING -> {
                    stopDialog?.let {
                        it.findViewById<ProgressBar>(R.id.confirm_dialog_progress_bar)?.visibility =
                            View.VISIBLE
                        it.findViewById<Button>(R.id.confirm_dialog_positive)?.visibility =
                            View.INVISIBLE
                    }
                }
                else -> {
                }
            }
        }
        // A loaded user changes which tiles exist, since the tiles depend on email and SMS
        // settings, so the carousel is rebuilt on success.
        state.user?.contentOrNull?.let {
            when (it.status) {
                Status.SUCCESS -> {
                    setupCarousel()
                }
                Status.ERROR -> showGenericError()
                else -> {
                }
            }
        }
        // A pending quote id opens the confirm-payment screen. openConfirmPayment then calls
        // clearQuoteId so later emissions do not open it again.
        state.quoteId?.let(::openConfirmPayment)
        // Each handled error is cleared right after it is shown, so the same state is not reported
        // on the next emission.
        when (state.errorType) {
            SessionDetailState.ErrorType.QUOTE_REQUEST -> {
                state.errorMessage?.run(::onQuoteErrorReceived)
                viewModel.clearError()
            }
            SessionDetailState.ErrorType.QUICK_PARK_UNAVAILABLE -> {
                showError(R.string.quote_failure)
                viewModel.clearError()
            }
            else -> {
            }
        }

        // Saved-session lookup. Success recomputes isSessionSaved. Error only clears the loading
        // flag and rebuilds the tiles, so the previous saved/unsaved choice stays.
        state.savedSessions?.contentOrNull?.let {
            when (it.status) {
                Status.SUCCESS -> updateSavedSessions(it.data)
                Status.ERROR -> {
                    isLoadingSavedSessions = false
                    updateActionItems()
                }
                Status.LOADING -> isLoadingSavedSessions = true
                else -> {
                }
            }
        }
        // Both statuses are applied in order. The session-status call runs last, so it decides the
        // indicator's final state.
        val status = state.openSessionDetails?.peekContent()?.status
        setRefreshing(status == Status.LOADING)
        setRefreshing(state.session?.peekContent()?.status == Status.LOADING)
    }

    /**
     * A SUCCESS result finishes the hosting activity. Every non-null result is then cleared in the
     * shared view model, so each result is acted on once.
     */
    private val confirmPaymentObserver = Observer<QuoteSessionViewModel.ResultStatus?> { result ->
        if (result != null) {
            if (result == QuoteSessionViewModel.ResultStatus.SUCCESS) {
                activity?.finish()
            }
            confirmPaymentSharedViewModel.clearResult()
        }
    }

    /**
     * Called on every render. Removing the listener before adding it keeps exactly one
     * registration on the tree observer.
     */
    private fun bindScrollListener() {
        scrollView = historyDetailBinding.scrollView
        scrollView.viewTreeObserver.removeOnScrollChangedListener(this)
        scrollView.viewTreeObserver.addOnScrollChangedListener(this)
    }

    /**
     * Raises the toolbar on leaving the top and lowers it on returning there. Trace: lastScrollY
     * 0, scroll to 40 animates elevation 0→6 and stores 40; scrolling on to 80 does nothing;
     * returning to 0 animates 6→0 and stores 0.
     */
    override fun onScrollChanged() {
        val newScroll = scrollView.scrollY
        // Animate elevation of the toolbar
        if (lastScrollY == 0) {
            if (newScroll > 0) {
                // The start value is always 0 here because this branch requires lastScrollY == 0.
                ObjectAnimator.ofFloat(historyDetailBinding.toolbar, "elevation", lastScrollY.toFloat(), 6.0f).apply {
                    duration = 100
                    start()
                }
                lastScrollY = newScroll
            }
        } else {
            if (scrollView.scrollY == 0) {
                // The end value is always 0 here because this branch runs only when scrollY is 0.
                ObjectAnimator.ofFloat(historyDetailBinding.toolbar, "elevation", 6.0f, scrollView.scrollY.toFloat()).apply {
                    duration = 100
                    start()
                }
                lastScrollY = newScroll
            }
        }
    }

    /** Time can't be added to the session (its rate is closed, or it has ended). */
    override fun onRateDismissed() {
        showError(R.string.action_pay_price_error)
    }

    /**
     * Shows nothing when the controller has no resources.
     */
    private fun showPaymentError() {
        resources?.let {
            showSnackMessage(SnackbarMessage.fromText(it.getString(R.string.generic_payment_error)))
        }
    }

    /**
     * Header binding for open sessions. The countdown header is hidden and the history row is
     * shown. The park-again button, zone info and validation footer are hidden, and the payment
     * selector appears only once the session has ended.
     */
    private fun bindOpenSessionHeader(openSession: OpenSessionDetails, locationType: String) {
        val header = historyDetailBinding.viewDetailsHeader
        header.historyItem.root.visibility = View.VISIBLE
        historyDetailBinding.sessionDetails.validationFooter.addValidationButton.setOnClickListener {
            showPlateEntryDialog()
        }
        historyDetailBinding.parkHereAgainButton.visibility = View.GONE
        header.timeHeader.root.visibility = View.GONE
        header.historyItem.root.visibility = View.VISIBLE
        // The charging header appears only for an ocpi_ev session that is still running. For
        // example, an ocpi_ev session with an endTime shows no charging header.
        if (openSession.entryExitType == "ocpi_ev" && openSession.endTime == null) {
            header.chargingHeader.root.visibility = View.VISIBLE
        } else
            header.chargingHeader.root.visibility = View.GONE

        with(historyDetailBinding.viewDetailsHeader.historyItem) {
            // location name
            locationName.text = openSession.locationTitle(
                getCountryCode(historyDetailBinding.root.context),
                getLanguageCode(historyDetailBinding.root.context)
            )
            locationAddress.text = openSession.zoneAddress(root.context)
            start.text = formatTimeOrDate(openSession.startTime, root.context, ZoneId.systemDefault())
            date.text = openSession.startTime.dayOfMonth.toString()

            // customerCloud is true when the facilitator name contains a fixed vendor string.
            // foregroundUpdatesEnabled comes from the hideSbPriceUpdate feature flag.
            val customerCloud = openSession.facilitatorName.contains("Scheidt & Bachmann")
            val foregroundUpdatesEnabled =
                viewModel.getAppState().featureFlags.hideSbPriceUpdate

            // The updated-at text is written only while the session runs, and is skipped when both
            // the vendor match and the flag are true. For example, a running session with a match
            // and the flag off shows it; an ended session leaves the field untouched.
            if (openSession.endTime == null && (!customerCloud || !foregroundUpdatesEnabled)) {
                updatedAt.text = openSession.updatedAt?.let { updated ->
                    activity?.resources?.getString(
                        R.string.generic_updated_at,
                        formatTimeOrDate(updated, root.context, ZoneId.systemDefault())
                    )
                }
            }
            // The zone line is composed from the location type string and the zone number.
            locationZone.text = root.context.getString(
                R.string.space_number_and_zone,
                locationType,
                openSession.zone.number
            )
        }
        historyDetailBinding.parkHereAgainButton.visibility = View.GONE
        historyDetailBinding.zoneInfo.root.visibility = View.GONE
        historyDetailBinding.sessionDetails.paymentSelector.visibility =
            if (openSession.endTime == null) View.GONE else View.VISIBLE
        historyDetailBinding.sessionDetails.validationFooter.root.visibility = View.GONE
        // Order matters: summary rows first, then the carousel, which reads state for its tiles,
        // then the scroll listener on the now-filled scroll view.
        showOpenSessionDetails(openSession, locationType)
        setupCarousel()
        bindScrollListener()
        historyDetailBinding.zoneInfo.root.visibility = View.GONE
    }

    /**
     * Builds the open-session summary: title, session number, zone number and name, a start row,
     * an end row once ended, EV rows for ocpi_ev, fees and total only once ended, then the payment
     * row. Times use the device's default time zone, unlike regular sessions, which use the zone's
     * time zone.
     */
    private fun showOpenSessionDetails(openSession: OpenSessionDetails, locationType: String) {
        // The fees container is cleared first so repeated emissions do not stack fee views.
        historyDetailBinding.sessionDetails.detailsView.feesContainer.removeAllViews()

        val session = openSession
        val startString = formatTimeOrDate(session.startTime, historyDetailBinding.root.context, ZoneId.systemDefault())
        // EV sessions get the contact_emp title; every other entry type gets the parking summary
        // title.
        val headerRes = if (session.entryExitType == "ocpi_ev") R.string.contact_emp else R.string.parking_summary
        val resources = historyDetailBinding.root.resources
        val items = mutableListOf(
            DetailsView.Item(DetailsView.Type.TITLE, resources.getString(headerRes)),
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(resources.getString(R.string.session_number), args.getLong("SESSION_ID").toString())
            ),
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(
                    activity?.getString(R.string.zone_number_format, locationType)
                        ?: activity?.getString(R.string.parking_zone),
                    session.zone.number
                )
            ),
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(
                    activity?.getString(R.string.zone_name_format, locationType)
                        ?: activity?.getString(R.string.parking_location),
                    session.zone.name
                )
            )
        )
        // A running session shows its start as plain formatted text under the active label. An
        // ended one shows a TIME row for the start instead.
        if (session.endTime == null) {
            items += DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(resources.getString(R.string.session_active), startString)
            )
        } else {
            items += DetailsView.Item(
                DetailsView.Type.TIME,
                DetailsView.Time(resources.getString(R.string.session_starts), session.startTime, TimeZone.getDefault().id)
            )
        }

        if (session.endTime != null) {
            items += DetailsView.Item(
                DetailsView.Type.TIME,
                DetailsView.Time(
                    resources.getString(R.string.parking_expired),
                    session.endTime ?: OffsetDateTime.now(),
                    TimeZone.getDefault().id
                )
            )
        }

        if (session.entryExitType == "ocpi_ev") {
            // kWh usage is printed with four decimals in the default locale. A missing or
            // non-numeric value becomes 0.0; for example "12.5" prints as 12.5000 where the
            // decimal separator is a dot.
            val kwhUsage = String.format(
                Locale.getDefault(),
                "%.4f",
                session.metaData?.chargingDetails?.kwhUsage?.toDoubleOrNull() ?: 0.0
            )
            items += listOf(
                DetailsView.Item(
                    DetailsView.Type.STRING,
                    Pair(
                        activity?.getString(R.string.energy) ?: activity?.getString(R.string.parking_location),
                        activity?.getString(R.string.energy_kwh_format, kwhUsage)
                    )
                ),
                DetailsView.Item(
                    DetailsView.Type.STRING, Pair(
                        activity?.getString(R.string.ev_id) ?: activity?.getString(R.string.parking_location),
                        session.metaData?.chargingDetails?.physicalReference ?: ""
                    )
                )
            )
        }

        if (session.endTime != null) {
            // Fee lines come from the first transaction whose type is "close". With no such
            // transaction or no fees, no fee lines are added.
            session.transactions?.firstOrNull { it.type == "close" }?.fees?.let { fees ->
                addFeeLines(
                    fees,
                    items
                )
            }
            // When totalFees has no amount, a TOTAL row with a null payload is still added, so an
            // ended session always ends its list with a total row.
            if (session.totalFees?.amount != null) {
                val total = session.totalFees.amount.toFloat()
                items.add(
                    DetailsView.Item(
                        DetailsView.Type.TOTAL,
                        DetailsView.Total(total, session.totalFees.currencyCode)
                    )
                )
            } else {
                items.add(
                    DetailsView.Item(
                        DetailsView.Type.TOTAL,
                        null
                    )
                )
            }
        }
        // Only the wallet payment path is handled here. The session's wallet id string is parsed
        // to Long and matched against loaded wallets. Without a wallet the selector is hidden;
        // with one but no match, the selector is left as it was.
        if (session.payment.wallet != null) {
            val wallets = viewModel.getSessionStateObservable().value?.wallets?.peekContent()?.data
            if (wallets != null) {
                val walletItem =
                    wallets.firstOrNull { it.id == session.payment.wallet?.id?.toLongOrNull() }
                if (walletItem != null) {
                    historyDetailBinding.sessionDetails.paymentSelector.paymentItem =
                        WalletMethod(
                            walletItem
                        )
                }
            }
        } else
            historyDetailBinding.sessionDetails.paymentSelector.visibility = View.GONE

        // The `!!` requires the payment selector layout to contain session_icon, otherwise this
        // throws. The icon is hidden for every session.
        historyDetailBinding.sessionDetails.paymentSelector.findViewById<ImageView>(R.id.session_icon)!!.visibility = View.GONE

        historyDetailBinding.sessionDetails.detailsView.bind(items)
    }

    /**
     * Adds up to three fee rows, in order convenience, tax, parking. A row is skipped only when
     * its string equals "0.00" exactly; other values are converted with toFloat and tagged with
     * the fee currency.
     */
    private fun addFeeLines(fees: OpenSessionDetails.Fees, items: MutableList<DetailsView.Item>) {
        if (fees.convenienceFee != "0.00") {
            items.add(
                DetailsView.Item(
                    DetailsView.Type.FEE,
                    Pair(
                        resources?.getString(R.string.fee_convenience),
                        DetailsView.Total(fees.convenienceFee.toFloat(), fees.currencyCode)
                    )
                )
            )
        }
        if (fees.tax != "0.00") {
            items.add(
                DetailsView.Item(
                    DetailsView.Type.FEE,
                    Pair(
                        resources?.getString(R.string.fee_tax),
                        DetailsView.Total(fees.tax.toFloat(), fees.currencyCode)
                    )
                )
            )
        }
        if (fees.parkingFee != "0.00") {
            items.add(
                DetailsView.Item(
                    DetailsView.Type.FEE,
                    Pair(
                        resources?.getString(R.string.fee_parking),
                        DetailsView.Total(fees.parkingFee.toFloat(), fees.currencyCode)
                    )
                )
            )
        }
    }

    /**
     * An active session gets the live end-time header and the validation button, and its
     * park-again button is hidden. An inactive one gets the history row, and park-again is shown
     * only when allowSaveSession is set. Both then build the summary, the carousel and the scroll
     * listener, and show or hide zone info.
     */
    private fun showSession(session: Session, locationType: String, isOpenSession: Boolean) {
        val header = historyDetailBinding.viewDetailsHeader
        if (DisposableExtensions.isActive(session)) {
            header.historyItem.root.visibility = View.GONE
            startEndTimeCountdown(historyDetailBinding.viewDetailsHeader.timeHeader, session)
            historyDetailBinding.sessionDetails.validationFooter.addValidationButton.setOnClickListener {
                showPlateEntryDialog()
            }
            historyDetailBinding.parkHereAgainButton.visibility = View.GONE
        } else {
            header.timeHeader.root.visibility = View.GONE
            header.historyItem.root.visibility = View.VISIBLE
            historyDetailBinding.viewDetailsHeader.historyItem.bindSession(
                session,
                getCountryCode(historyDetailBinding.root.context),
                getLanguageCode(historyDetailBinding.root.context),
                locationType,
                false,
                null,
                isOpenSession
            )
            historyDetailBinding.sessionDetails.validationFooter.root.visibility = View.GONE
            historyDetailBinding.parkHereAgainButton.visibility = if (!allowSaveSession) View.GONE else View.VISIBLE
            // The click reads the latest session from state at click time rather than the session
            // passed in, so it uses whatever was most recently loaded.
            historyDetailBinding.parkHereAgainButton.button?.setOnClickListener {
                viewModel.getSessionStateObservable().value?.session?.peekContent()?.data?.let {
                    viewModel.parkAgain(it)
                }
            }
        }
        showSessionSummary(session, locationType)
        setupCarousel()
        bindScrollListener()
        // Zone info is shown only when it is neither null nor empty; otherwise the whole block is
        // hidden.
        if (!session.zone.info.isNullOrEmpty()) {
            historyDetailBinding.zoneInfo.info.text = session.zone.info
        } else {
            historyDetailBinding.zoneInfo.root.visibility = View.GONE
        }
    }

    /**
     * Builds the regular summary: fixed rows, then a space or vehicle row, then start and end in
     * the zone's time zone. After those come the session's fee items without a type prefix, the
     * total, and the payment row, where the card takes precedence over the wallet. A missing
     * endTime is shown as the current moment.
     */
    private fun showSessionSummary(session: Session, locationType: String) {
        historyDetailBinding.sessionDetails.detailsView.feesContainer.removeAllViews()
        val resources = historyDetailBinding.root.resources
        val items = mutableListOf(
            DetailsView.Item(DetailsView.Type.TITLE, resources.getString(R.string.parking_summary)),
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(resources.getString(R.string.session_number), session.id.toString())
            ),
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(
                    activity?.getString(R.string.zone_number_format, locationType)
                        ?: activity?.getString(R.string.parking_zone),
                    session.zone.number
                )
            ),
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(
                    activity?.getString(R.string.zone_name_format, locationType)
                        ?: activity?.getString(R.string.parking_location),
                    session.zone.name
                )
            ),
            buildZoneDetail(session, resources),
            DetailsView.Item(
                DetailsView.Type.TIME,
                DetailsView.Time(resources.getString(R.string.session_starts), session.startTime, session.zone.timeZone)
            ),
            DetailsView.Item(
                DetailsView.Type.TIME,
                DetailsView.Time(
                    resources.getString(R.string.parking_expired),
                    session.endTime ?: OffsetDateTime.now(),
                    session.zone.timeZone
                )
            )
        )
        // Passing null as the type makes addFeeItems label each fee with its plain display name.
        addFeeItems(session.fees, items, session.currency, null, historyDetailBinding.root.context)
        items.add(
            DetailsView.Item(
                DetailsView.Type.TOTAL,
                DetailsView.Total(session.total, session.currency)
            )
        )
        historyDetailBinding.sessionDetails.detailsView.bind(items)
        if (session.card != null) {
            session.card?.let {
                historyDetailBinding.sessionDetails.paymentSelector.paymentItem = CardMethod(it)
            }
        } else if (session.wallet != null) {
            session.wallet?.let {
                historyDetailBinding.sessionDetails.paymentSelector.paymentItem = WalletMethod(it)
            }
        } else {
            historyDetailBinding.sessionDetails.paymentSelector.visibility = View.GONE
        }
        historyDetailBinding.sessionDetails.paymentSelector.findViewById<ImageView>(R.id.session_icon)!!.visibility = View.GONE
        val transactions = session.transactions
        // A per-transaction breakdown is drawn only for two or more transactions. For example, one
        // initial purchase shows no breakdown, while an initial purchase plus an extension shows
        // two blocks.
        if (transactions != null && transactions.size > 1) {
            showTransactions(session)
        }
    }

    /**
     * Rebuilds the transactions container with one DetailsView per transaction. INITIAL and other
     * types show start and end rows. EARLY_EXIT shows only an end row whose label wraps the
     * expired text. Every block then lists its line items with a type-specific label.
     */
    private fun showTransactions(session: Session) {
        historyDetailBinding.sessionDetails.transactionsContainer.removeAllViews()
        session.transactions?.forEach {
            val v = DetailsView(historyDetailBinding.root.context)
            val list = mutableListOf<DetailsView.Item>()
            when (it.type) {
                Transaction.TransactionType.INITIAL -> {
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TITLE,
                            historyDetailBinding.root.resources.getString(R.string.session_initial)
                        )
                    )
                    val txStartTime = historyDetailBinding.root.resources.getString(R.string.session_starts)
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TIME,
                            DetailsView.Time(txStartTime, it.startTime, session.zone.timeZone)
                        )
                    )
                    val txEndTime = historyDetailBinding.root.resources.getString(R.string.parking_expired)
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TIME,
                            DetailsView.Time(txEndTime, it.endTime, session.zone.timeZone)
                        )
                    )
                }
                Transaction.TransactionType.EARLY_EXIT -> {
                    val expired = historyDetailBinding.root.resources.getString(R.string.parking_expired)
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TITLE,
                            historyDetailBinding.root.resources.getString(R.string.action_picker_stop_parking_action)
                        )
                    )
                    val endTimeTxt = historyDetailBinding.root.resources.getString(R.string.transaction_end, expired)
                    list.add(DetailsView.Item(DetailsView.Type.TIME, DetailsView.Time(endTimeTxt, it.endTime, session.zone.timeZone)))
                }
                else -> {
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TITLE,
                            it.type.name
                        )
                    )
                    val txStartTime = historyDetailBinding.root.resources.getString(R.string.session_starts)
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TIME,
                            DetailsView.Time(txStartTime, it.startTime, session.zone.timeZone)
                        )
                    )
                    val txEndTime = historyDetailBinding.root.resources.getString(R.string.parking_expired)
                    list.add(
                        DetailsView.Item(
                            DetailsView.Type.TIME,
                            DetailsView.Time(txEndTime, it.endTime, session.zone.timeZone)
                        )
                    )
                }
            }
            // Fees
            addFeeItems(it.lineItems, list, session.currency, it.type, historyDetailBinding.root.context)
            v.bind(list)
            historyDetailBinding.sessionDetails.transactionsContainer.addView(v)
        }
    }

    /**
     * The type chooses the label template: EARLY_EXIT uses fee_refund, INITIAL fee_initial and
     * EXTENSION fee_extension, each wrapping the item's display name. Null or other types use the
     * name alone. Amounts are passed through unchanged with the given currency.
     */
    private fun addFeeItems(
        lineItems: List<LineItem>,
        items: MutableList<DetailsView.Item>,
        currency: String,
        type: Transaction.TransactionType?,
        context: Context
    ) {
        for (item in lineItems) {
            val name = item.displayName(context)
            items.add(
                when (type) {
                    Transaction.TransactionType.EARLY_EXIT -> DetailsView.Item(
                        DetailsView.Type.FEE,
                        Pair(resources?.getString(R.string.fee_refund, name), DetailsView.Total(item.amount, currency))
                    )
                    Transaction.TransactionType.INITIAL -> DetailsView.Item(
                        DetailsView.Type.FEE,
                        Pair(resources?.getString(R.string.fee_initial, name), DetailsView.Total(item.amount, currency))
                    )
                    Transaction.TransactionType.EXTENSION -> DetailsView.Item(
                        DetailsView.Type.FEE,
                        Pair(resources?.getString(R.string.fee_extension, name), DetailsView.Total(item.amount, currency))
                    )
                    else -> DetailsView.Item(
                        DetailsView.Type.FEE,
                        Pair(name, DetailsView.Total(item.amount, currency))
                    )
                }
            )
        }
    }

    /**
     * Sets the header to the end time in the zone's time zone, colours the time and label jade,
     * and starts a ticker. Without an applicationContext it returns before touching the header.
     * ZoneId.of throws if the zone id is not a valid time-zone id.
     */
    private fun startEndTimeCountdown(timeHeader: ViewSessionTimeHeaderBinding, session: Session) {
        val ctx = applicationContext ?: return
        timeHeader.time.text =
            formatTimeOrDate(
                session.endTime ?: OffsetDateTime.now(),
                ctx,
                ZoneId.of(session.zone.timeZone)
            )
        timeHeader.time.setTextColor(
            ContextCompat.getColor(
                timeHeader.root.context,
                R.color.jade
            )
        )
        timeHeader.label.setTextColor(
            ContextCompat.getColor(
                timeHeader.root.context,
                R.color.jade
            )
        )
        subscription?.dispose()
        // The first tick fires immediately and then once per second. It is scheduled on io and
        // observed on the main thread, so the text is written from the UI thread. The session is
        // captured, so a fixed endTime yields the same text each tick, while a null endTime shows
        // the current time. Errors are swallowed by the empty handler.
        val countdown = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    timeHeader.time.text =
                        formatTimeOrDate(session.endTime ?: OffsetDateTime.now(), ctx, ZoneId.of(session.zone.timeZone))
                },
                {
                })
        subscription = countdown
        // It is also registered in the shared disposables, in addition to the subscription field
        // that onDetach disposes.
        disposables.addDisposable(countdown)
    }

    /**
     * Routes each carousel tile to its action. Tiles that need loaded data do nothing when that
     * data is absent in the current state. Unknown types are ignored.
     */
    private fun onCarouselItemClick(item: DetailPickerAdapter.Item) {
        when (item.type) {
            DetailPickerAdapter.Item.Type.SET_UP_RECEIPTS -> showEmailEntryDialog()
            DetailPickerAdapter.Item.Type.EXPORT_RECEIPTS -> {
                analytics().logEvent("parking_session_receipt")
                // Export uses SESSION_ID with a -1L default when the argument is missing.
                viewModel.exportReceipt(args.getLong("SESSION_ID", -1L))
            }
            DetailPickerAdapter.Item.Type.ADD_TIME -> {
                val state = viewModel.getSessionStateObservable().value
                val session = state?.session?.peekContent()?.data
                // This path passes the IS_APP_USING_V3_RATEPICKER argument, unlike the
                // wallet-check path in sessionStateObserver.
                if (session != null) {
                    mainNavigationEventHandler.openAddTime(
                        router, session.id,
                        this,
                        args.getBoolean(
                            "IS_APP_USING_V3_RATEPICKER"
                        )
                    )
                }
            }
            DetailPickerAdapter.Item.Type.SMS_ALERTS -> onSmsAlertsRequested()
            DetailPickerAdapter.Item.Type.STOP_PARKING -> showStopParkingDialog()
            DetailPickerAdapter.Item.Type.SAVE_SESSION -> saveSession()
            DetailPickerAdapter.Item.Type.REMOVE_SESSION -> showRemoveSessionConfirm()
            DetailPickerAdapter.Item.Type.UPDATE_FUNDING_SOURCE -> {
                viewModel.getSessionStateObservable().value?.cards?.peekContent()?.data?.let {
                    showFundingSourcePicker(it)
                }
            }
            DetailPickerAdapter.Item.Type.QR_CODE -> showQrCode()
            DetailPickerAdapter.Item.Type.MANAGE_WALLET -> {
                val wallets = viewModel.getSessionStateObservable().value?.wallets?.peekContent()?.data
                // Only the first loaded wallet is opened. An empty or missing list does nothing.
                wallets?.firstOrNull()?.let {
                    mainNavigationEventHandler.openWallet(router, it.id)
                }
            }
            DetailPickerAdapter.Item.Type.CURBSIDE_SOS -> {
                analytics().logEvent("parking_session_curbside_sos")
                openCurbsideSos()
            }
            else -> {
            }
        }
    }

    /**
     * Does nothing until the view exists. It installs a new horizontal layout manager and the
     * shared adapter on each call, then rebuilds the tiles. The click subscription and the spacing
     * decoration are each added only once, so repeated renders do not duplicate them.
     */
    private fun setupCarousel() {
        val view = view ?: return
        val layoutManager = LinearLayoutManager(
            historyDetailBinding.root.context, LinearLayoutManager.HORIZONTAL, false
        )
        val carousel = historyDetailBinding.viewDetailsHeader.carousel
        carousel.itemAnimator = DefaultItemAnimator()
        carousel.itemAnimator?.changeDuration = 300L

        // Subscribe to item clicks only once per adapter
        if (!detailPickerAdapter.hasObservers()) {
            disposables.addDisposable(
                detailPickerAdapter.itemClicks()
                    .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                    .subscribe { event -> onCarouselItemClick(event.item as DetailPickerAdapter.Item) }
            )
        }
        if (carousel.itemDecorationCount == 0)
            carousel.addItemDecoration(
                TrailingSpacingDecoration(view.resources?.getDimension(R.dimen.spacing)?.toInt() ?: 0)
            )

        carousel.adapter = detailPickerAdapter
        carousel.layoutManager = layoutManager

        updateActionItems()
    }

    /**
     * With a nickname the text reads "nickname - initials plate", and without one "initials
     * plate". For example, a nickname Car with plate ABC123 gives "Car - <initials> ABC123".
     */
    private fun buildVehicleDetail(vehicle: Vehicle?, resources: Resources): DetailsView.Item {
        val vehicleDetail = if (vehicle?.nickname.isNullOrEmpty())
            "${vehicle?.jurisdiction?.toFormattedStateInitials()} ${vehicle?.licensePlateNumber}"
        else
            "${vehicle?.nickname} - ${vehicle?.jurisdiction?.toFormattedStateInitials()} ${vehicle?.licensePlateNumber}"

        return DetailsView.Item(
            DetailsView.Type.STRING,
            Pair(resources.getString(R.string.parking_detail_vehicle), vehicleDetail)
        )
    }

    /**
     * Zones of type "space" or "single" show the space number. When the space or its number is
     * missing, an exception is logged with the session and space ids, and the row is still
     * returned with an empty value. Every other zone type shows the vehicle row.
     */
    private fun buildZoneDetail(session: Session, resources: Resources): DetailsView.Item {
        return if (session.zone.type == "space" || session.zone.type == "single") {
            if (session.space?.number.isNullOrEmpty() || session.space == null)
                Logger.logException(
                    Throwable("Session detail controller empty space"),
                    formatDetails(
                        "Session detail values",
                        bundleOf(
                            "session_id" to session.id,
                            "space_id" to session.space?.id,
                            "space_number" to session.space?.number,
                            "space_zone_id" to session.space?.zoneId
                        )
                    )
                )
            DetailsView.Item(
                DetailsView.Type.STRING,
                Pair(
                    resources.getString(R.string.parking_detail_space_number),
                    session.space?.number ?: ""
                )
            )
        } else {
            buildVehicleDetail(session.vehicle, resources)
        }
    }

    /**
     * Rebuilds the tiles from the current state. The payment type defaults to Card when absent,
     * and hasEmail is false when the user or the email is null or empty. isLoadingSavedSessions is
     * passed so the save tile is disabled while a lookup, save or delete is in flight.
     */
    private fun updateActionItems() {
        val session = viewModel.getSessionStateObservable().value?.session?.peekContent()?.data
        val user = viewModel.getSessionStateObservable().value?.user?.peekContent()?.data
        val paymentType = viewModel.getSessionStateObservable().value?.paymentType ?: SettingsMapper.Card
        val hasEmail = !user?.email.isNullOrEmpty()
        detailPickerAdapter.setItems(
            buildItems(
                user?.userSettings, hasEmail,
                session, isLoadingSavedSessions, paymentType
            )
        )
    }

    /**
     * The IS_OPEN_SESSION argument picks the tile set. The open-session tiles read endTime and
     * entryexittype from the Session held in state, which may be null.
     */
    private fun buildItems(
        userSettings: UserSettings?,
        hasEmail: Boolean,
        session: Session?,
        isSaveButtonDisabled: Boolean,
        paymentType: SettingsMapper
    ): List<DetailPickerAdapter.Item> =
        mutableListOf<DetailPickerAdapter.Item>().apply {
            if (args.getBoolean("IS_OPEN_SESSION", false)) addAll(
                buildOpenSessionItems(hasEmail, session?.endTime, session?.entryexittype, paymentType)
            ) else addAll(buildActionItems(session, userSettings, isSaveButtonDisabled, hasEmail))
        }.toList()

    /**
     * For an active session the tiles come in a fixed order: add time if extensions are enabled,
     * SMS alerts if SMS is enabled and settings are loaded, stop if allowed, then curbside SOS
     * when its feature flag is on. A receipt tile always follows, then save/remove when
     * allowSaveSession is set. For example, an ended session for a user with email and saving
     * disabled shows only the export tile.
     */
    private fun buildActionItems(
        session: Session?,
        userSettings: UserSettings?,
        isSaveButtonDisabled: Boolean,
        hasEmail: Boolean
    ): List<DetailPickerAdapter.Item> = mutableListOf<DetailPickerAdapter.Item>()
        .apply {
            if (session != null && DisposableExtensions.isActive(session)) {
                if (session.zone.settings.extensionsEnabled) add(
                    DetailPickerAdapter.Item(
                        R.drawable.parking_session_add_time,
                        getString(R.string.action_picker_add_time_action),
                        "",
                        DetailPickerAdapter.Item.Type.ADD_TIME
                    )
                )
                if (session.zone.settings.smsEnabled && userSettings != null) add(
                    DetailPickerAdapter.Item(
                        R.drawable.parking_session_sms_alerts,
                        getString(R.string.action_picker_sms_alerts_action),
                        smsTileHelper.subtitle(userSettings),
                        DetailPickerAdapter.Item.Type.SMS_ALERTS
                    )
                )
                if (session.zone.settings.stopParkingEnabled) add(
                    DetailPickerAdapter.Item(
                        R.drawable.parking_session_stop_parking,
                        getString(R.string.action_picker_stop_parking_action),
                        "",
                        DetailPickerAdapter.Item.Type.STOP_PARKING
                    )
                )
                if (viewModel.getAppState().featureFlags.curbsideSOSEnabled) {
                    add(
                        DetailPickerAdapter.Item(
                            R.drawable.parking_session_curbside_sos_new,
                            getString(R.string.curbside_sos),
                            "",
                            DetailPickerAdapter.Item.Type.CURBSIDE_SOS,
                            showArrow = true
                        )
                    )
                }
            }
            add(buildReceiptItem(hasEmail))

            if (allowSaveSession) add(buildSaveSessionItem(isSaveButtonDisabled))
        }.toList()

    /**
     * Running sessions (endTime null) get a QR tile for "qrgated" sessions and a card or wallet
     * tile by payment type. They get a set-up-receipts tile only when the user has no email. Ended
     * sessions get the receipt tile, export or set-up. For example, a running card session for a
     * user with email shows only the update-card tile.
     */
    private fun buildOpenSessionItems(
        hasEmail: Boolean,
        openSessionEndTime: OffsetDateTime?,
        openSessionType: String?,
        paymentType: SettingsMapper
    ): List<DetailPickerAdapter.Item> =
        mutableListOf<DetailPickerAdapter.Item>().apply {
            if (openSessionEndTime == null) {
                if (openSessionType == "qrgated")
                    add(DetailPickerAdapter.Item(
                            R.drawable.parking_session_qr,
                            getString(R.string.generic_qr_code),
                            "",
                            DetailPickerAdapter.Item.Type.QR_CODE))
                when (paymentType) {
                    SettingsMapper.Card -> add(DetailPickerAdapter.Item(R.drawable.session_details_funding_source, getString(R.string.chooser_picker_update_card_title), "", DetailPickerAdapter.Item.Type.UPDATE_FUNDING_SOURCE))
                    SettingsMapper.Wallet -> add(DetailPickerAdapter.Item(R.drawable.ic_credit_card_multiple_black, getString(R.string.manage_wallet), "", DetailPickerAdapter.Item.Type.MANAGE_WALLET))
                    else -> {
                    }
                }
            }
            if (openSessionEndTime == null) {
                if (!hasEmail) add(
                    DetailPickerAdapter.Item(
                        R.drawable.generic_setup,
                        getString(R.string.set_up_receipts_placeholder),
                        "",
                        DetailPickerAdapter.Item.Type.SET_UP_RECEIPTS
                    )
                )
            } else add(buildReceiptItem(hasEmail))
        }.toList()

    /**
     * Users with an email get the export tile; all others get the set-up tile, which opens the
     * email dialog.
     */
    private fun buildReceiptItem(hasEmail: Boolean) =
        when {
            hasEmail -> DetailPickerAdapter.Item(
                R.drawable.session_details_export,
                getString(R.string.export_receipts_placeholder),
                "",
                DetailPickerAdapter.Item.Type.EXPORT_RECEIPTS
            )
            else -> DetailPickerAdapter.Item(
                R.drawable.generic_setup,
                getString(R.string.set_up_receipts_placeholder),
                "",
                DetailPickerAdapter.Item.Type.SET_UP_RECEIPTS
            )
        }

    /**
     * Shows the save tile until the session is saved, then the remove tile. Both carry the
     * disabled flag as their last argument.
     */
    private fun buildSaveSessionItem(isSaveButtonDisabled: Boolean) = when {
        !isSessionSaved -> DetailPickerAdapter.Item(
            R.drawable.parking_session_save_session,
            getString(R.string.action_picker_save_session_action),
            "",
            DetailPickerAdapter.Item.Type.SAVE_SESSION,
            isSaveButtonDisabled
        )
        else -> DetailPickerAdapter.Item(
            R.drawable.parking_session_remove_session,
            getString(R.string.action_picker_save_session_removed_action),
            "",
            DetailPickerAdapter.Item.Type.REMOVE_SESSION,
            isSaveButtonDisabled
        )
    }

    /**
     * Replays the current state through sessionStateObserver so the whole screen re-renders from
     * it. It runs after a validation code is accepted.
     */
    private fun openSmsAlerts() {
        val state = viewModel.getSessionStateObservable().value
        if (state != null) {
            sessionStateObserver.onChanged(state)
        }
    }

    /**
     * The flag lets onAttach reopen the confirmation, and the first callback clears it. The
     * confirm callback logs the event and opens the page in a browser, showing a generic error
     * when that fails.
     */
    private fun openCurbsideSos() {
        showCurbsideDialog = true
        showConfirmDialog(
            activity as Context,
            { showCurbsideDialog = false }
        ) {
            analytics().logEvent("parking_session_curbside_sos_open_link")
            openInBrowser(this, "https://www.curbsidesos.com/rescue?referralcode=REFERRAL_CODE") {
                showGenericError()
            }
        }
    }

    private fun setRefreshing(refreshing: Boolean) {
        historyDetailBinding.refresh.isRefreshing = refreshing
    }

    /**
     * Without a loaded session it resets the loading flag, rebuilds the tiles, shows
     * session_stopped and stops. Otherwise it disables the tile while saving and sends the
     * purchased duration in minutes with the session's ids.
     */
    private fun saveSession() {
        val state = viewModel.getSessionStateObservable().value
        val session = state?.session?.peekContent()?.data ?: run {
            isLoadingSavedSessions = false
            updateActionItems()
            showError(R.string.session_stopped)
            return
        }

        isLoadingSavedSessions = true
        updateActionItems()
        // The initially purchased end is used only when its feature flag is on and it lies after
        // the start. Otherwise endTime is used.
        val expireAt = session.initialPurchasedEndTime
            ?.takeIf {
                viewModel.getAppState().featureFlags.quickParkUsePurchasedEndTime &&
                    it.isAfter(session.startTime)
            }
            ?: session.endTime
        // Whole minutes come from integer division of the seconds. For example, a start of
        // 10:00:00 and an end of 11:29:50 give 5390 / 60 = 89. A null end becomes 0 in the
        // request.
        val actualPurchasedMins = expireAt?.let { (it.toEpochSecond() - session.startTime.toEpochSecond()) / 60 }

        val space = session.space
        val vehicle = session.vehicle
        viewModel.saveQuickParkSession(
            SessionService.QuickParkSessionBody(
                actualPurchasedMins ?: 0L,
                vehicle?.id.toString(),
                space?.id.toString(),
                session.zone.id.toString(),
                session.id.toString()
            )
        ).observe(this, Observer { response ->
            isLoadingSavedSessions = false
            when (response.status) {
                Status.SUCCESS -> {
                    response.data?.let {
                        platformSessionId = it.id
                        isSessionSaved = true
                        updateActionItems()
                        // The hasSavedSessions preference is only written when it is not already
                        // set.
                        if (!AppPreferences(sharedPreferences).hasSavedSessions)
                            AppPreferences(sharedPreferences).hasSavedSessions = true
                        showSuccess(R.string.session_saved_notice)
                    }
                }
                Status.ERROR -> {
                    updateActionItems()
                    showError(R.string.saved_session_error)
                }
                else -> {
                }
            }
        })
    }

    /**
     * Returns silently when the user has no gated user token or there is no activity. Otherwise it
     * shows a bottom sheet whose image is a QR code built from that token.
     */
    private fun showQrCode() {
        val userToken =
            viewModel.getSessionStateObservable().value?.user?.peekContent()?.data?.gated?.gatedToken?.userToken ?: return
        val activity = activity ?: return
        val builder = PaymentSheetBuilder(activity)
        builder.title = resources?.getString(R.string.details_title)
        builder.headerLayoutRes = R.layout.bottom_sheet_qr_code
        builder.footerLayoutRes = R.layout.bottom_sheet_qr_footer
        builder.footer = resources?.getString(R.string.qr_code_help)
        builder.closeText = resources?.getString(R.string.close)
        builder.image = userToken.toQrCode(view)
        builder.build().show()
    }

    private fun showRemoveSessionConfirm() {
        val context = activity ?: return
        val message = context.getString(R.string.remove_saved_session_message)
        MaterialAlertDialogBuilder(context)
            .setMessage(message)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.remove) { dialog, _ ->
                dialog.dismiss()
                // Deletion starts only after the user confirms. Cancel simply cancels the dialog.
                deleteSavedSession()
            }
            .show()
    }

    /**
     * Mirrors saveSession: it disables the tile, deletes the entry identified by platformSessionId
     * and, on success, switches back to the save tile. On error it rebuilds the tiles and shows
     * the saved-session error.
     */
    private fun deleteSavedSession() {
        isLoadingSavedSessions = true
        updateActionItems()
        viewModel.deleteSavedSession(platformSessionId.toString())
            .observe(
                this@SessionDetailController,
                Observer {
                    isLoadingSavedSessions = false
                    when (it.status) {
                        Status.SUCCESS -> {
                            it.data?.let {
                                isSessionSaved = false
                                updateActionItems()
                                showSuccess(R.string.session_removed)
                            }
                        }
                        Status.ERROR -> {
                            updateActionItems()
                            showError(R.string.saved_session_error)
                        }
                        else -> {
                        }
                    }
                })
    }

    /**
     * Maps a quote error type string to its enum's message. A string matching none of the listed
     * types shows nothing, since the when has no else branch.
     */
    private fun onQuoteErrorReceived(errorType: String) {
        when (errorType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType ->
                showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType ->
                showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType ->
                showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType ->
                showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType ->
                showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType ->
                showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.NOT_FOUND.errorType ->
                showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType ->
                showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType ->
                showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType ->
                showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType ->
                showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Marks the shared view model as coming from account history and forwards zone details from
     * state, with defaults of 0L, empty strings and false. It then starts ControllerActivity with
     * the confirm-payment key and clears the quote id so it is handled once.
     */
    private fun openConfirmPayment(quoteId: Long) {
        val state = viewModel.getSessionStateObservable().value
        confirmPaymentSharedViewModel.setScreen(QuoteSessionViewModel.Screen.ACCOUNT_HISTORY)
        Bundle()
            .apply {
                putLong("BUNDLE_QUOTE_ID", quoteId)
                putLong("BUNDLE_ZONE_ID", state?.zoneId ?: 0L)
                putString("BUNDLE_ZONE_NUMBER", state?.zoneNumber ?: "")
                putString("BUNDLE_ZONE_NAME", state?.zoneName ?: "")
                putString("BUNDLE_SPACE_OR_LPN", state?.spaceOrLPN ?: "")
                putBoolean("BUNDLE_ZONE_SMS_ENABLED", state?.smsEnabled ?: false)
                putString("BUNDLE_LOCATION_TYPE", viewModel.getLocationType(activity as Context))
                putBoolean("BUNDLE_IS_COMMERCIAL_ZONE_SELECTED", state?.isCommercialZone ?: false)
                putBoolean("BUNDLE_IS_WALLET_ONLY", state?.isWalletOnly ?: false)
            }.let { bundle ->
                startActivity(
                    Intent(activity, ControllerActivity::class.java)
                        .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.CONFIRM_PAYMENT_CONTROLLER)
                        .putExtra("QUICK_PARK_BUNDLE_KEY", bundle)
                )
            }

        viewModel.clearQuoteId()
    }

    private fun showStopParkingDialog() {
        val activityNotNull = activity ?: return
        val builder = MaterialAlertDialogBuilder(activityNotNull)
        val inflater = activityNotNull.layoutInflater
        // The layout is inflated with the controller's view as parent but not attached, so only
        // its layout parameters come from that parent.
        val alertView = inflater.inflate(R.layout.confirm_dialog, view as ViewGroup, false)
        val alertDialog = builder.setView(alertView).create()
        alertDialog.setCanceledOnTouchOutside(true)
        val confirmBtn: Button =
            alertView.findViewById<Button>(R.id.confirm_dialog_positive)!!
        val cancelBtn: Button =
            alertView.findViewById<Button>(R.id.confirm_dialog_negative)!!

        // Every confirm tap calls stopParking. Its progress, success and error are handled through
        // stopDialog in sessionStateObserver.
        disposables.addDisposable(
            confirmBtn.clicks().subscribe { viewModel.stopParking() }
        )

        cancelBtn.setOnClickListener {
            alertDialog.dismiss()
            showSnackMessage(SnackbarMessage.fromText(getString(R.string.session_stop_canceled)))
        }
        // The flag lets onAttach reopen the dialog, and the dismiss listener clears it, including
        // after a cancel or a completed stop.
        showStopDialog = true
        alertDialog.setOnDismissListener {
            showStopDialog = false
        }
        stopDialog = alertDialog
        analytics().logEvent("parking_session_active_stop")
        stopDialog?.show()
    }

    /**
     * Compares each entry's sessionId string with the current session id as text and stores the
     * first match's id. For example, session 42 matches entries with sessionId "42". A null list
     * leaves the saved state untouched and only clears the loading flag.
     */
    private fun updateSavedSessions(savedSessions: List<SessionService.QPSavedSessionResponse>?) {
        if (savedSessions != null) {
            val session = viewModel.getSessionStateObservable().value?.session?.peekContent()?.data
            val matches = savedSessions.count { it.sessionId == session?.id.toString() }
            isSessionSaved = matches > 0
            platformSessionId = if (isSessionSaved) {
                savedSessions.filter { it.sessionId == session?.id.toString() }[0].id
            } else {
                null
            }
        }
        isLoadingSavedSessions = false
        updateActionItems()
    }

    /**
     * Text typed here is mirrored into emailAddress, so a dialog reopened by onAttach starts with
     * the same input. An invalid address shows an inline error and keeps the dialog open. A valid
     * one calls updateEmail and then watches the user status, dismissing on success and showing
     * the email error on failure.
     */
    private fun showEmailEntryDialog() {
        val context = activity ?: return
        val dialogBuilder = MaterialAlertDialogBuilder(context)
        val alertView = DialogEmailReceiptsBinding.inflate(context.layoutInflater)
        val alertDialog: AlertDialog = dialogBuilder
            .setView(alertView.root)
            .create()
        val emailEditText = alertView.emailEditText
        val emailEditTextForm = alertView.emailTextInputLayout
        alertDialog.setCanceledOnTouchOutside(true)
        // Set click action for single button
        alertView.cancelButton.setOnClickListener { alertDialog.dismiss() }

        // Set click action for clear email entry
        alertView.clearButton.setOnClickListener {
            emailEditText.text?.clear()
            emailEditTextForm.error = ""
        }

        // On email changed logic
        emailEditText.doAfterTextChanged {
            emailAddress = it.toString()
            emailEditTextForm.error = ""
        }

        // Set initial text of the email address
        emailEditText.setText(emailAddress)

        // Set click action for submit button
        alertView.submitButton.setOnClickListener {
            val newEmailAddress = emailEditText.text.toString()

            // If email is invalid, set error and prompt for another entry
            if (!isValidEmail(newEmailAddress)) {
                emailEditTextForm.error = getString(R.string.email_error)
                return@setOnClickListener
            }

            viewModel.updateEmail(newEmailAddress)
            viewModel.getSessionStateObservable().observe(this, Observer {
                when (it.user?.peekContent()?.status) {
                    Status.SUCCESS -> alertDialog.dismiss()
                    Status.ERROR -> emailEditTextForm.error = getString(R.string.email_error)
                    else -> {
                    }
                }
            })
        }
        // The flag marks the dialog as open for onAttach, and dismissing it clears both the flag
        // and the stored text.
        showEmailDialog = true
        alertDialog.setOnDismissListener {
            showEmailDialog = false
            emailAddress = ""
        }
        alertDialog.show()
    }

    /**
     * Validation-code entry. Input must pass isAlphanumericCode or an inline error is shown. After
     * applyValidationCode, the state observer reports any errorMessage through
     * onQuoteErrorReceived; otherwise it dismisses and re-renders via openSmsAlerts. The analytics
     * event is logged even when there is no activity.
     */
    private fun showPlateEntryDialog() {
        val activity = activity
        if (activity != null) {
            val dialogBuilder = MaterialAlertDialogBuilder(activity)
            val alertView =
                DialogValidationCodeBinding.inflate(activity.layoutInflater)
            val alertDialog: AlertDialog =
                dialogBuilder.setView(alertView.root).create()
            alertDialog.setCanceledOnTouchOutside(true)

            with(alertView) {
                // Set click action for clear entry
                clearButton.setOnClickListener {
                    validationEditText.text?.clear()
                    validationTextInputLayout.error = ""
                }

                // Set click action for single button
                cancelButton.setOnClickListener {
                    showSnackMessage(SnackbarMessage.fromText(getString(R.string.parking_payment_transaction_canceled)))
                    alertDialog.dismiss()
                }

                // On code changed logic
                validationEditText.doAfterTextChanged {
                    licensePlate = it.toString()
                    validationTextInputLayout.error = ""
                }

                // Restores the code typed before the view was rebuilt. licensePlate is empty on a
                // first open.
                validationEditText.setText(licensePlate)

                // Set click action for submit button
                submitButton.setOnClickListener {
                    val lpn = validationEditText.text.toString()

                    // If the code is invalid, set error and prompt for another entry
                    if (!lpn.isAlphanumericCode()) {
                        validationTextInputLayout.error =
                            getString(R.string.alphanumeric_error)
                        return@setOnClickListener
                    }

                    viewModel.applyValidationCode(lpn)
                    viewModel.getSessionStateObservable().observe(this@SessionDetailController,
                        Observer {
                            val errorMessage = it.errorMessage
                            if (errorMessage != null) {
                                onQuoteErrorReceived(errorMessage)
                            } else {
                                alertDialog.dismiss()
                                openSmsAlerts()
                            }
                        })
                }
            }

            // The flag marks the dialog as open so onAttach can show it again, and dismissing it
            // clears the flag and the typed code.
            showCreateValidation = true
            alertDialog.setOnDismissListener {
                showCreateValidation = false
                licensePlate = ""
            }
            alertDialog.show()
        }
        analytics().logEvent("create_session_validation")
    }

    /**
     * Loading runs only when an activity is present. It calls setup, then loadOpenSession or
     * loadSession according to IS_OPEN_SESSION, then loadAccountData. Pull-to-refresh repeats the
     * same kind of load with the same ids. Dialogs whose flags are still set are shown last, after
     * the view is wired.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        val sessionId = args.getLong("SESSION_ID", -1L)
        val platformSessionId = args.getString("PLATFORM_SESSION_ID", String())
        val isOpenSession = args.getBoolean("IS_OPEN_SESSION")

        if (activity != null) {
            viewModel.setup(activity as Context)
            if (isOpenSession) {
                viewModel.loadOpenSession(sessionId, platformSessionId)
            } else {
                viewModel.loadSession(sessionId)
            }
            viewModel.loadAccountData()
        }
        showToolbar(
            historyDetailBinding.toolbar,
            true,
            fromActiveSessions = args.getBoolean("FROM_ACTIVE_SESSIONS", false)
        )

        // Must be set before the first render, since the park-again button and the save tile read
        // it.
        allowSaveSession = viewModel.getAppState().featureFlags.quickParkEnabled

        // The quote id observer is one-shot: onQuoteIdChanged removes it on first delivery, and
        // each attach registers it again.
        confirmPaymentSharedViewModel.quoteId().reObserve(
            this@SessionDetailController,
            Observer<Long?>(::onQuoteIdChanged)
        )

        confirmPaymentSharedViewModel
            .result()
            .observe(this, confirmPaymentObserver)
        // Mirrors the view model's park-again loading state onto the button.
        viewModel.getParkAgainLoading().observe(this, Observer {
            historyDetailBinding.parkHereAgainButton.setLoading(it)
        })

        historyDetailBinding.refresh.setOnRefreshListener {
            if (isOpenSession) viewModel.loadOpenSession(sessionId, platformSessionId)
            else viewModel.loadSession(sessionId)
        }

        // Each show method sets its flag back to true, so a dialog reopened here survives another
        // rebuild.
        if (showCreateValidation) {
            showPlateEntryDialog()
        }
        if (showEmailDialog) {
            showEmailEntryDialog()
        }
        if (showStopDialog) {
            showStopParkingDialog()
        }
        if (showCurbsideDialog) {
            openCurbsideSos()
        }
    }

    /**
     * Stops the countdown so it no longer writes to the header once detached.
     */
    override fun onDetach(view: View) {
        subscription?.dispose()
        subscription = null
        super.onDetach(view)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // The scroll view is assigned only by bindScrollListener, which runs after a session
        // renders, so the check avoids touching an uninitialized lateinit.
        if (::scrollView.isInitialized) {
            scrollView.viewTreeObserver.removeOnScrollChangedListener(this)
        }
    }

    /**
     * Resets the shared quote id to null, then shows the paid total and the remaining wallet
     * balance. This happens only when the loaded session has a wallet, so that both amounts can be
     * formatted.
     */
    private fun showRefundMessage(quoteId: Long?) {
        if (quoteId != null) {
            confirmPaymentSharedViewModel.setQuoteId(null)
            val session = viewModel.getSessionStateObservable().value?.session?.peekContent()?.data
            val total = session?.let { formatAmount(it.total, it.currency, activity as Context) }
            val balance = session?.wallet?.let { formatAmount(it.balance, session.currency, activity as Context) }
            if (total != null && balance != null) {
                showSuccess(R.string.wallet_payment_summary, total, balance)
            }
        }
    }

    private fun onSmsAlertsRequested() {
        val state = viewModel.getSessionStateObservable().value
        val session = state?.session?.peekContent()?.data
        if (session != null) {
            mainNavigationEventHandler.openSmsAlerts(router, session.id)
        }
    }

    private fun onQuoteIdChanged(quoteId: Long?) {
        // Observers are removed on first delivery so the message is shown once per attach.
        confirmPaymentSharedViewModel.quoteId().removeObservers(this)
        showRefundMessage(quoteId)
    }

    private fun showFundingSourcePicker(sources: List<Card>) {
        val activity = activity ?: return
        val builder = PaymentSheetBuilder(activity)
        builder.title = resources?.getString(R.string.details_title)
        builder.headerLayoutRes = R.layout.funding_sources_activity_title
        builder.itemLayoutRes = R.layout.list_item_payment_method
        builder.footerLayoutRes = R.layout.funding_sources_footer
        builder.cards = sources
        // A tapped row opens that card's details by list index. The action button opens
        // add-payment-method in update-funding-source mode.
        builder.itemClickListener = { _, index ->
            mainNavigationEventHandler.openCardDetails(
                router,
                sources[index].id
            )
        }
        builder.actionListener = {
            mainNavigationEventHandler.openAddPaymentMethod(router, updateFundingSource = true)
        }
        builder.build().show()
    }

    private fun navigateBack() {
        // Leaves the screen through the activity's back handling. A successful stop calls it after
        // dismissing the dialog.
        activity?.onBackPressed()
    }

    override fun onCreated() {
        super.onCreated()
        // The state observer is registered here rather than in onAttach, and reObserve is used for
        // this registration.
        viewModel.getSessionStateObservable().reObserve(this, sessionStateObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View = inflater.inflate(R.layout.view_history_detail, container, false)
}
