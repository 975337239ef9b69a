/*
 * Shows the user's parking sessions as a list of carousel rows and keeps the session notifications
 * in step with them. Each ViewModel state goes through sessionModelObserver, which schedules
 * notifications, rebuilds the rows in renderCarousels, and opens checkout or session creation or
 * shows warnings. Clicks from the rows come back through clicksFromCarousels as Event values and
 * are dispatched in onCreate. A clock LiveData feeds clockSubject and redraws the ongoing
 * notification. SessionPreferences over sharedPreferences keeps the active and scheduled
 * notifications and the tile flags between calls. newSessionSharedViewModel is fetched in
 * onCreate, while binding and adapter are set in onCreateView and onViewCreated, so code that
 * renders rows or touches binding needs the view to exist.
 */
package activesession

import app.rate.viewmodel.AddTimeFragment
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import appreview.AppReviewDialogFragment
import ui.base.BaseController
import com.google.gson.GsonBuilder
import app.format.PaymentSheetBuilder
import app.format.SessionNotificationManager
import app.format.getCurrentLanguage
import app.format.showDialog
import app.display.QuoteSessionViewModel
import app.binding.CarouselBinding
import extensions.DisposableExtensions
import extensions.plusAssign
import extensions.toQrCode
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Status
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.distinct
import io.parking.core.data.payments.cards.expiresSoon
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.utils.SessionPreferences
import io.parking.core.utils.TimeProvider
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.settings.SettingsMapper
import newsession.ErrorStateListener
import app.marketing.showEvChargingMarketingPopup
import app.marketing.showObriNixMarketingPopup
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import events.NotificationObserverData
import retry.retryFailedCall
import app.config.Alert
import app.marketing.MarketingPagerAdapter
import account.sms.SmsSettingsFragment
import ui.theme.PassTheme
import subject.ActionSubject
import io.reactivex.disposables.Disposable

class ActiveSessionFragment : BaseController() {

    /**
     * Backs every SessionPreferences made in this class: the information tile flag, the
     * saved-sessions-seen flag, the active notification and the list of scheduled warnings.
     */
    @Inject
    lateinit var sharedPreferences: SharedPreferences
    @Inject
    lateinit var preferences: AppPreferences
    @Inject
    lateinit var sessionRepository: SessionRepository
    @Inject
    lateinit var parkingSettingsRepo: ConfigRepository
    /**
     * Its UNAUTHORIZED event clears all session notifications; the subscription is made in
     * observeSessions.
     */
    @Inject
    lateinit var authorizationEventProvider: AuthorizationEventProvider
    /**
     * Source of sessionNotificationThresholds, which getNotificationLeadMinutes reads each time a
     * lead time is needed.
     */
    @Inject
    lateinit var settingsRepo: ConfigRepository

    /**
     * Built in setupCarousels during onViewCreated; renderCarousels submits the main row list to
     * it.
     */
    private lateinit var adapter: ActiveSessionAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Taken from the host activity's ViewModelProvider, so any other component that asks the same
     * activity gets the same instance; renderCarousels hands it the bottom sheet's rows.
     */
    private lateinit var newSessionSharedViewModel: NewSessionSharedViewModel
    /**
     * Replaced on each observeSessions call; it turns the first-expiring session into the active
     * notification.
     */
    private lateinit var activeSessionObserver: Observer<Session?>
    /**
     * The LiveData observed last, kept so the next observeSessions can remove its observers before
     * observing a new one.
     */
    private var expiringFirstSession: LiveData<Session?>? = null
    /**
     * The current authorization subscription, kept so observeSessions can take the previous one
     * out of disposables before adding a new one.
     */
    private var eventDisposable: Disposable? = null
    private lateinit var newSessionBottomSheetFragment: NewSessionBottomSheetFragment
    /**
     * Set in onCreateView; the non-null assertions elsewhere assume the view has been created.
     */
    private var binding: CarouselBinding? = null
    var sessionListener: ErrorStateListener? = null
    /**
     * Read from the quickParkEnabled flag in onViewCreated; it gates the saved-session rows and is
     * passed to the adapter and the bottom sheet.
     */
    private var showSavedSessions = false
    /**
     * Feature flag combined with gated enabled and gated ready; computed in onViewCreated,
     * computed again on each resume, and copied into the session rows.
     */
    private var evChargingEnabled = false
    /**
     * Comma-separated zone numbers from evHideRegularParkingZones; renderCarousels splits them
     * when deciding the commercial warning.
     */
    private var zoneNumbers: String? = null
    private var isCommercialZone: Boolean = false
    /**
     * Epoch minute of the last redraw of the ongoing notification; null makes the next clock tick
     * redraw at once.
     */
    private var lastNotifiedMinute: Long? = null
    var marketingAdapter: MarketingPagerAdapter? = null

    @Inject
    lateinit var viewModel: ActiveSessionViewModel

    @Inject
    lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel

    /**
     * Returned as controllerName.
     */
    private var screenName = "parking_session_active_details"

    /**
     * Every SessionModel carries this subject; each clock tick pushes the current time to the rows
     * through it.
     */
    private val clockSubject: ActionSubject<OffsetDateTime> = ActionSubject.create()
    /**
     * Rows emit their clicks here; onCreate dispatches them by EventType.
     */
    private val clicksFromCarousels: ActionSubject<Event> = ActionSubject.create()
    /**
     * Carries the saved-session loading flag to the rows: renderCarousels pushes the state's flag,
     * and a failed save or delete pushes false.
     */
    private val savedSessionLoadingSubject: ActionSubject<Boolean> = ActionSubject.create()
    /**
     * Gets true when a user with an id is loaded and showIntroPopupObriNix is set; onCreate turns
     * true values into the ObriNix popup.
     */
    private val infoTileSubject: ActionSubject<Boolean> = ActionSubject.create()

    /**
     * The emitted value isn't used: clockTick reads the time from TimeProvider.now().
     */
    private val clockObserver = Observer<Long> { clockTick(it) }
    /**
     * Runs for every state emission and always rebuilds the rows. The steps after that depend on
     * which fields the state carries: zone, quoteId, warning, walletState and user.
     */
    private val sessionModelObserver = Observer<ActiveSessionViewModel.ViewState?> { sessionModel ->
        if (sessionModel != null && !sessionModel.isLoading) {
            if (sessionModel.sessions.isNotEmpty()) {
                onSessionsLoaded(sessionModel)
            } else {
                activity?.let { clearSessionNotifications(it) }
            }
        }
        // Also runs while loading, so the loading row (type 4) can show before any sessions
        // arrive.
        renderCarousels()
        // Open the create session flow for a chosen zone
        val zone = sessionModel?.zone
        if (zone != null) {
            // The create flow opens when the zone is open by occupancy, flagged open, or a new
            // session is required. The selection is cleared either way, so the same zone is not
            // acted on again.
            if (zone.occupancy?.open == true || zone.isOpen || viewModel.isNewSessionRequired()) {
                openCreateSession()
            }
            viewModel.clearZoneSelection()
        }

        // A quote id in the state opens the confirm payment screen. The shared screen is set to
        // ACTIVE_SESSION_SCREEN first, so onConfirmPaymentEvent handles the checkout's result
        // later.
        sessionModel?.quoteId?.let {
            newSessionSharedViewModel.setShowTokenPrompt(false)
            confirmPaymentSharedViewModel.setScreen(QuoteSessionViewModel.Screen.ACTIVE_SESSION_SCREEN)

            val confirmPaymentBundle = Bundle().apply {
                putLong("BUNDLE_QUOTE_ID", it.toLong())
                // Missing values go in as defaults: zone id 0, empty strings and false.
                putLong("BUNDLE_ZONE_ID", sessionModel.zoneId ?: 0)
                putString("BUNDLE_ZONE_NUMBER", sessionModel.zoneNumber ?: "")
                putString("BUNDLE_ZONE_NAME", sessionModel.zoneName ?: "")
                putString("BUNDLE_SPACE_OR_LPN", sessionModel.spaceOrLpn ?: "")
                putBoolean("BUNDLE_ZONE_SMS_ENABLED", sessionModel.zoneSmsEnabled ?: false)
                // Casting activity to Context throws if the fragment is detached when a quote
                // arrives.
                putString("BUNDLE_LOCATION_TYPE", viewModel.getLocationType(activity as Context))
                putBoolean("BUNDLE_IS_COMMERCIAL_ZONE_SELECTED", sessionModel.isCommercialZoneSelected ?: false)
                putBoolean("BUNDLE_IS_WALLET_ONLY", sessionModel.isWalletOnly ?: false)
            }
            startActivity(
                Intent(activity, ControllerActivity::class.java)
                    .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.CONFIRM_PAYMENT_CONTROLLER)
                    .putExtra("QUICK_PARK_BUNDLE_KEY", confirmPaymentBundle)
            )
            viewModel.resetNewSession()
        }

        // The token prompt stays shown only if it was already shown and the warning is NONE. For
        // example, a QUOTE_REQUEST warning hides it even if it was showing.
        sessionModel?.warning?.let {
            // don't show token prompt if an error occurred
            newSessionSharedViewModel.setShowTokenPrompt(
                it == ActiveSessionViewModel.ViewState.WarningType.NONE &&
                    newSessionSharedViewModel.showTokenPrompt.value == true
            )
            // Each handled warning is cleared through clearQuoteError after it is shown.
            // ZONE_REQUEST is only cleared, and other values change nothing.
            when (it) {
                ActiveSessionViewModel.ViewState.WarningType.QUOTE_REQUEST -> {
                    // showQuoteError maps the error string to a message and shows nothing for an
                    // unknown string.
                    sessionModel.quoteError?.let { error -> showQuoteError(error) }
                    viewModel.clearQuoteError()
                }
                ActiveSessionViewModel.ViewState.WarningType.QUICK_PARK_UNAVAILABLE -> {
                    showError(R.string.quick_park_unavailable_error)
                    viewModel.clearQuoteError()
                }
                ActiveSessionViewModel.ViewState.WarningType.SESSIONS_UNAVAILABLE -> {
                    showError(R.string.sessions_unavailable_error)
                    viewModel.clearQuoteError()
                }
                ActiveSessionViewModel.ViewState.WarningType.SINGLE_ZONE_CLOSED -> {
                    analytics.logEvent(
                        "create_session_single_zone_closed",
                        bundleOf("zone_number" to sessionModel.zoneNumber)
                    )
                    showError(R.string.warning_zone_closed)
                    viewModel.clearQuoteError()
                }
                ActiveSessionViewModel.ViewState.WarningType.ZONE_REQUEST -> viewModel.clearQuoteError()
                ActiveSessionViewModel.ViewState.WarningType.RETRY_CALL -> {
                    // The whole state goes to retryFailedCall.
                    retryFailedCall(sessionModel)
                    viewModel.clearQuoteError()
                }
                else -> {}
            }
        }

        // The wallet state goes to the shared ViewModel whenever the state carries one.
        sessionModel?.walletState?.let {
            newSessionSharedViewModel.setSessionState(it)
        }

        sessionModel?.user?.let {
            // The gated token may be null; it is forwarded as it is.
            newSessionSharedViewModel.setGatedToken(it.gated?.gatedToken)
            infoTileSubject.onNext(
                it.id != null && sessionModel.config?.featureFlags?.showIntroPopupObriNix == true
            )
        }

        // The pull-to-refresh spinner mirrors isLoading; a null state stops it.
        binding!!.refreshLayout.isRefreshing = sessionModel?.isLoading == true
    }

    /**
     * Handles the checkout's result for checkouts started from this screen; see
     * onConfirmPaymentEvent.
     */
    private val confirmPaymentObserver =
        Observer<QuoteSessionViewModel.ResultStatus?> { result -> onConfirmPaymentEvent(result) }

    /**
     * A card's add-time sheet tags its checkout's result ADD_TIME_SCREEN, but removes itself as
     * checkout starts. Once the sheet is gone, that result is taken here, so no later screen (a
     * session's detail, the next sheet) sees it.
     */
    private val addTimeResultObserver = Observer<QuoteSessionViewModel.ResultStatus?> { result ->
        if (result != null && confirmPaymentSharedViewModel.getScreen() == QuoteSessionViewModel.Screen.ADD_TIME_SCREEN &&
            childFragmentManager.findFragmentByTag("ADD_TIME_FRAGMENT") == null) {
            confirmPaymentSharedViewModel.reset()
        }
    }

    /**
     * load runs before the observers are attached. The state observer and the clicks subscription
     * both use newSessionSharedViewModel, which is fetched later in this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.load()

        // The notifications LiveData drives the clock: each emission calls clockTick.
        viewModel.notifications.reObserve(this, clockObserver)

        viewModel.state.reObserve(this, sessionModelObserver)

        // Two observers on the same checkout: status is handled only for ACTIVE_SESSION_SCREEN,
        // and result only for ADD_TIME_SCREEN once the add-time sheet is gone.
        confirmPaymentSharedViewModel.getStatus().observe(this, confirmPaymentObserver)
        confirmPaymentSharedViewModel.result().observe(this, addTimeResultObserver)

        // Throws when the fragment has no activity, so onCreate needs an attached host.
        newSessionSharedViewModel = activity?.let {
            ViewModelProvider(it)[NewSessionSharedViewModel::class.java]
        } ?: throw Exception("Invalid Activity")

        // Payloads are cast per type. SESSION_DETAIL_REQ and ADD_TIME need a Long and throw on
        // anything else, while the `as?` branches skip a payload of the wrong type without acting.
        disposables += clicksFromCarousels.subscribe { value ->
            when (value.type) {
                Event.EventType.SESSION_DETAIL_REQ ->
                    startActivity(
                        Intent(activity, ControllerActivity::class.java)
                            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.SESSION_DETAIL_CONTROLLER)
                            .putExtra("BUNDLE_SESSION_ID", value.data as Long)
                            .putExtra("BUNDLE_IS_OPEN_SESSION", false)
                            .putExtra("BUNDLE_IS_APP_USING_V3_RATEPICKER", preferences.isAppUsingV3RatePicker)
                    )
                Event.EventType.OPEN_SESSION_DETAIL_REQ -> {
                    // Unchecked cast to a pair of session id and platform session id; a null pair
                    // sends both extras as null.
                    val openSessionData = value.data as Pair<Long?, String?>?
                    startActivity(
                        Intent(activity, ControllerActivity::class.java)
                            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.SESSION_DETAIL_CONTROLLER)
                            .putExtra("BUNDLE_SESSION_ID", openSessionData?.first)
                            .putExtra("BUNDLE_PLATFORM_SESSION_ID", openSessionData?.second)
                            .putExtra("BUNDLE_IS_OPEN_SESSION", true)
                            .putExtra("BUNDLE_IS_APP_USING_V3_RATEPICKER", preferences.isAppUsingV3RatePicker)
                    )
                }
                Event.EventType.ADD_TIME -> {
                    analytics.logEvent("parking_session_active_extend")
                    showAddTimeDialog(value.data as Long)
                }
                Event.EventType.QUICK_PARK -> {
                    // Anything other than a saved session response is ignored, so no dialog shows.
                    val savedSession = value.data as? SessionService.QPSavedSessionResponse
                    if (savedSession != null) {
                        analytics.logEvent("parking_session_quickpark_park_again")
                        // The launch is passed as the callback to showDialog, together with the
                        // config's disclaimer flag for quick-parking again.
                        showDialog(
                            activity as Context,
                            viewModel.state.value?.config?.displayDisclaimer?.showOnQuickParkHereAgain
                        ) {
                            startActivity(
                                Intent(activity, ControllerActivity::class.java)
                                    .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER)
                                    .putExtra("BUNDLE_SAVED_SESSION", GsonBuilder().create().toJson(savedSession))
                                    .putExtra("BUNDLE_IS_QUICK_PARK", true)
                                    .putExtra("BUNDLE_EV_ONLY_ZONES", false)
                            )
                            newSessionSharedViewModel.setShowEmpty(true)
                        }
                    }
                }
                Event.EventType.SAVE_QUICK_PARK -> {
                    (value.data as? Session)?.let {
                        saveQuickPark(it)
                    }
                }
                Event.EventType.DELETE_QUICK_PARK -> {
                    // The payload is cast to String? and passed on as the quick park id.
                    deleteSavedQuickPark(value.data as String?)
                }
                Event.EventType.SESSION_EXPIRED -> {
                    // A row reports that its session expired, and the rebuild moves the session
                    // between the active and recent rows.
                    renderCarousels()
                }
                Event.EventType.REMOVE_INFORMATION_TILE -> {
                    // Turning the tile off is stored first, so the rebuild no longer adds row 6
                    // and showWarning stops returning false for that reason.
                    SessionPreferences(sharedPreferences).showInformationTile = false
                    renderCarousels()
                }
                Event.EventType.VIEW_PARKING_HISTORY -> {
                    openParkingHistory()
                }
                Event.EventType.VIEW_QR_CODE -> {
                    showGatedDialog()
                }
                Event.EventType.REFRESH_SESSION -> {
                    viewModel.refresh()
                }
                Event.EventType.ADD_PARKING -> {
                    (value.data as? Session)?.let { openSession ->
                        val intent = Intent(activity, ControllerActivity::class.java)
                            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER)
                        // The selected zone is sent as JSON.
                        val gson = GsonBuilder().create()
                        startActivity(
                            intent.putExtra(
                                "BUNDLE_SELECTED_ZONE",
                                gson.toJson(openSession.zone.copy(number = openSession.metadata?.zone?.id ?: ""))
                            )
                        )
                    }
                }
                Event.EventType.DISMISS_LONG_OPEN_SESSION_WARNING -> {
                    // Each dismiss passes true to the ViewModel; renderCarousels then reads the
                    // matching dismissed flag from the state and leaves that banner out.
                    viewModel.dismissLongOpenSessionWarning(true)
                }
                Event.EventType.DISMISS_REQUIRES_PARKING_WARNING -> {
                    viewModel.dismissRequiresParkingWarning(true)
                }
                Event.EventType.DISMISS_CARD_EXPIRES_SOON -> {
                    viewModel.dismissCardExpiresSoon(true)
                }
                Event.EventType.DISMISS_CARD_EXPIRED -> {
                    viewModel.dismissCardExpired(true)
                }
                Event.EventType.ADD_EV_CHARGING -> {
                    (value.data as? Session)?.let {
                        // The EV screen gets the zone's uuid and the whole zone as JSON.
                        startActivity(
                            Intent(activity, ControllerActivity::class.java)
                                .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.EV_CHARGING_STATION_DETAILS_CONTROLLER)
                                .putExtra("BUNDLE_ZONE_ID", it.zone.uuid)
                                .putExtra("BUNDLE_SELECTED_ZONE", GsonBuilder().create().toJson(it.zone))
                        )
                    }
                }
                else -> {}
            }
        }
        // Only true values open the popup; false ones are ignored.
        disposables += infoTileSubject.distinct().forEach {
            if (it) showObriNixMarketingPopup(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedViewState: Bundle?
    ): View {
        // The root starts hidden and is shown in onResume, after refresh and reload have been
        // requested.
        binding = CarouselBinding.inflate(inflater, container, false)
        setRootVisible(binding!!, false)
        return binding!!.root
    }

    override fun onDetach() {
        super.onDetach()
        // Detaches the adapter so the RecyclerView no longer holds it after the fragment leaves
        // the activity.
        recyclerView.adapter = null
    }

    override fun onPause() {
        super.onPause()
        // Hidden on pause and shown again at the end of onResume.
        setRootVisible(binding!!, false)
    }

    override fun onResume() {
        super.onResume()
        // A refresh is requested each time the screen returns, and another one through reload near
        // the end.
        viewModel.refresh()
        // Registered again on each resume. onActiveSessionIdChanged removes it on its first value,
        // so it acts once per resume.
        confirmPaymentSharedViewModel.getTimeLeft().reObserve(this) { activeSessionId ->
            onActiveSessionIdChanged(activeSessionId)
        }
        // Computed again on resume so rows built afterwards use the current flag and gated state.
        evChargingEnabled = viewModel.configRepository.config.featureFlags.evChargingEnabled &&
            viewModel.isGatedEnabled() && viewModel.isGatedReady()

        viewModel.reload()
        setRootVisible(binding!!, true)
    }

    override fun onViewCreated(view: View, savedViewState: Bundle?) {
        super.onViewCreated(view, savedViewState)
        // These config values are read once per view and handed to the adapter, the bottom sheet
        // and renderCarousels.
        showSavedSessions = viewModel.configRepository.config.featureFlags.quickParkEnabled
        evChargingEnabled = viewModel.configRepository.config.featureFlags.evChargingEnabled &&
            viewModel.isGatedEnabled() && viewModel.isGatedReady()
        zoneNumbers = viewModel.configRepository.config.featureFlags.evHideRegularParkingZones
        isCommercialZone = SettingsMapper.isCommercialZone(viewModel.configRepository.config.featureFlags.gatedFundingOptionType)

        // The adapter has to exist before renderCarousels submits to it, so this runs before
        // addBottomSheet and renderCarousels.
        recyclerView = setupCarousels(binding!!)

        addBottomSheet()
        renderCarousels()
        // All these observers are bound to the view lifecycle, so they stop with the view, not
        // with the fragment.
        newSessionSharedViewModel.apply {
            // A dismiss either asks for the token prompt and marks it seen, when a new session is
            // required, or opens the create flow.
            dismissEvent.observe(this@ActiveSessionFragment.viewLifecycleOwner) { _: Boolean ->
                if (viewModel.isNewSessionRequired()) {
                    newSessionSharedViewModel.setShowTokenPrompt(true)
                    viewModel.markSeen()
                } else {
                    openCreateSession()
                }
            }

            // This path opens the create flow limited to EV zones.
            showDetails.observe(this@ActiveSessionFragment.viewLifecycleOwner) { _ ->
                openCreateSession(true)
            }

            // A second observer of the same event: on each dismiss both run, so it also refreshes
            // and hides the loading state.
            dismissEvent.observe(this@ActiveSessionFragment.viewLifecycleOwner) { _: Boolean ->
                viewModel.refresh()
                newSessionSharedViewModel.setShowLoading(false)
            }

            showLoading.observe(this@ActiveSessionFragment.viewLifecycleOwner) { _ ->
                viewModel.refresh()
            }

            // true shows the ObriNix popup. false opens gated parking, passing whether any gated
            // session exists (null while there is no state).
            showFooter.observe(this@ActiveSessionFragment.viewLifecycleOwner) { showFooter ->
                if (showFooter) {
                    showObriNixMarketingPopup()
                } else {
                    startActivity(
                        Intent(activity, ControllerActivity::class.java)
                            .putExtra("BUNDLE_IS_OPEN_SESSION", viewModel.state.value?.gatedSessions?.isNotEmpty())
                            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.GATED_PARKING_CONTROLLER)
                    )
                }
            }

            // The EV popup shows only when showIntroPopupEvCharging is set and the value is true;
            // any other case opens the EV charging screen. For example, flag off and true opens
            // the screen.
            showError.observe(this@ActiveSessionFragment.viewLifecycleOwner) { showError ->
                if (viewModel.configRepository.config.featureFlags.showIntroPopupEvCharging && showError) {
                    showEvChargingMarketingPopup()
                } else {
                    startActivity(
                        Intent(activity, ControllerActivity::class.java)
                            .putExtra("BUNDLE_IS_OPEN_SESSION", viewModel.state.value?.evSessions?.isNotEmpty())
                            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.EV_CHARGING_CONTROLLER)
                    )
                }
            }
        }
        // A pull gesture only requests a refresh; the spinner follows the state's isLoading in
        // sessionModelObserver.
        binding!!.refreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        // A non-null value is taken by posting null back, so each posted value starts notifyPopup
        // once. notifyPopup runs in the ViewModel's coroutine scope.
        NotificationObserverData.data.distinct()
            .observe(viewLifecycleOwner) {
                it?.let {
                    NotificationObserverData.data.postValue(null)
                    viewModel.viewModelScope.launch {
                        viewModel.notifyPopup()
                    }
                }
            }

        // Compose content is disposed with the view tree's lifecycle, matching the rest of the
        // view-bound work here.
        binding!!.composeView.apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            setContent {
                val state = viewModel.state.observeAsState()
                // The title is empty when there is no state or all four session lists are empty;
                // otherwise it is the app name.
                val title = when {
                    state.value == null -> ""
                    state.value!!.sessions.isEmpty() &&
                        state.value!!.gatedSessions.isEmpty() &&
                        state.value!!.evSessions.isEmpty() &&
                        state.value!!.upcomingSessions.isEmpty() -> ""
                    else -> resources.getString(R.string.app_name)
                }
                PassTheme {
                    ActiveSessionScaffold(
                        title = title,
                        viewState = state,
                        fragment = this@ActiveSessionFragment
                    )
                }
            }
        }

        // The refresh layout takes no focus itself and lets its children take focus first.
        binding!!.refreshLayout.apply {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // Posted so the dialog opens after the view is attached and laid out.
        if (viewModel.shouldShowGatedDialog()) {
            view.post { showGatedDialog() }
        }
    }

    // One row of the carousel list; the type selects the view the adapter renders.
    data class SessionModel(
        val text: String? = null,
        val type: Int? = null,
        val viewModel: ActiveSessionViewModel?,
        val session: List<Session>?,
        val clicksFromCarousels: ActionSubject<Event>,
        val clockSubject: ActionSubject<OffsetDateTime>,
        val savedSessionLoadingSubject: ActionSubject<Boolean>? = null,
        val savedSessions: List<SessionService.QPSavedSessionResponse>? = null,
        val warningMessage: String? = null,
        val warningType: WarningType? = null,
        val evChargingEnabled: Boolean = false
    ) {

        /**
         * Tags a type 10 banner. renderCarousels picks the tag, and each tag has its own dismissed
         * flag in the state and its own DISMISS event.
         */
        enum class WarningType {
            LONG_SESSION,
            REQUIRES_PARKING,
            CARD_EXPIRES_SOON,
            CARD_EXPIRED
        }
    }

    //Convenient Event Object for chaining unique click Actions with data
    data class Event(val type: EventType, val data: Any?) {
        /**
         * Each value fixes what the Event's data must hold; for example, ADD_TIME carries a Long
         * session id and QUICK_PARK a saved session response.
         */
        enum class EventType {
            ADD_TIME,
            SESSION_DETAIL_REQ,
            OPEN_SESSION_DETAIL_REQ,
            QUICK_PARK,
            SESSION_EXPIRED,
            REMOVE_INFORMATION_TILE,
            VIEW_PARKING_HISTORY,
            SAVE_QUICK_PARK,
            DELETE_QUICK_PARK,
            VIEW_QR_CODE,
            REFRESH_SESSION,
            ADD_PARKING,
            ADD_EV_CHARGING,
            DISMISS_LONG_OPEN_SESSION_WARNING,
            DISMISS_REQUIRES_PARKING_WARNING,
            DISMISS_CARD_EXPIRES_SOON,
            DISMISS_CARD_EXPIRED,
        }
    }

    companion object

    private fun clockTick(time: Long) {
        // The tick pushes the current time to the rows and can then redraw the ongoing
        // notification.
        val now = TimeProvider.now()
        clockSubject.onNext(now)
        notifySessionEnding(now)
    }

    private fun showQuoteError(errorMessage: String) {
        // Compares the message with each known errorType and shows that type's errorString. A
        // message that matches none shows nothing.
        when (errorMessage) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Builds the carousel entries for the adapter and the entries shown by the new session
     * bottom sheet.
     */
    private fun renderCarousels() {
        // adapterList feeds the main list. warningAdapterList goes to the shared ViewModel and
        // holds the information tile, the saved or upcoming sessions and the upcoming loading row.
        val adapterList = ArrayList<SessionModel>()
        val warningAdapterList = ArrayList<SessionModel>()
        val state = viewModel.state.value

        // A null state gives empty lists, so only the onboarding row below is added.
        val gatedSessions = state?.gatedSessions ?: ArrayList()
        val evSessions = state?.evSessions ?: ArrayList()
        val consecutiveSessions = state?.sessions ?: ArrayList()
        val upcomingSessions = state?.upcomingSessions ?: ArrayList()
        val savedSessions = state?.savedSessions ?: ArrayList()
        val savedSessionLoading = state?.isSavedSessionLoading ?: false
        val alerts = state?.config?.featureFlags?.sessionWarningNotifications?.alerts ?: emptyList()
        val gatedEnabled = viewModel.isGatedEnabled()
        val evEnabled = viewModel.isEvEnabled()

        // Check for legacy token
        val missingLegacyCard = state?.walletState?.wallets?.any {
            it.reload == null && it.reload_paypal_id == null
        } ?: false

        // Check for legacy tokens expiring soon
        val legacyCardExpiringSoon = state?.walletState?.wallets?.any { wallet ->
            wallet.reload?.expiresSoon() == true && wallet.reload?.isExpired() != true
        } ?: false

        // Check for legacy tokens that need to be reloaded
        val legacyCardExpired = state?.walletState?.wallets?.any { wallet ->
            wallet.reload?.isExpired() == true
        } ?: false

        // Pushed on each rebuild, so a finished save or delete clears the rows' loading once the
        // refreshed state arrives.
        savedSessionLoadingSubject.onNext(savedSessionLoading)

        // The same check runs twice: gated sessions under alert type "qrgated" and EV sessions
        // under "ocpi_ev". Each result is (message, show).
        val carouselState = computeCarouselState(alerts, gatedSessions, state?.longSessionWarningDismissed, "qrgated")
        val evCarouselState = computeCarouselState(alerts, evSessions, state?.longSessionWarningDismissed, "ocpi_ev")

        // Card banners are only considered when gated or EV is enabled. Each one stays hidden once
        // its dismissed flag is true.
        if (gatedEnabled || evEnabled) {
            // warning banner for card expiring soon
            if (legacyCardExpiringSoon && state?.cardExpiresSoonDismissed != true) {
                adapterList.add(
                    SessionModel(
                        text = null,
                        type = 10,
                        viewModel = null,
                        session = null,
                        clicksFromCarousels = clicksFromCarousels,
                        clockSubject = clockSubject,
                        warningMessage = activity?.resources?.getString(R.string.warning_card_expire),
                        warningType = SessionModel.WarningType.CARD_EXPIRES_SOON
                    )
                )
            }

            // warning banner for expired cards
            if (legacyCardExpired && state?.cardExpiredDismissed != true) {
                adapterList.add(
                    SessionModel(
                        text = null,
                        type = 10,
                        viewModel = null,
                        session = null,
                        clicksFromCarousels = clicksFromCarousels,
                        clockSubject = clockSubject,
                        warningMessage = activity?.resources?.getString(R.string.reload_payment_method_warning),
                        warningType = SessionModel.WarningType.CARD_EXPIRED
                    )
                )
            }
        }

        // show open session warning banner to add new card when missing legacy token(s)
        if (missingLegacyCard && (gatedEnabled || evEnabled)) {
            // For example, EV enabled and gated disabled selects the EV-only message; both enabled
            // selects the combined one.
            val paymentWarningMessage = when {
                gatedEnabled && evEnabled -> R.string.open_session_payment_warning_message_parking_and_ev
                evEnabled -> R.string.open_session_payment_warning_message_ev
                else -> R.string.open_session_payment_warning_message_parking
            }

            adapterList.add(
                SessionModel(
                    text = null,
                    type = 11,
                    viewModel = viewModel,
                    session = null,
                    clicksFromCarousels = clicksFromCarousels,
                    clockSubject = clockSubject,
                    warningMessage = activity?.resources?.getString(paymentWarningMessage)
                )
            )
        }

        // Show open session warning banner when long sessions exist
        if (evCarouselState.second || carouselState.second) {
            // The gated alert's text is used when there are gated sessions, even if only EV
            // sessions are long. With no gated sessions, the EV alert's text is used.
            val warningMessage = if (gatedSessions.isNotEmpty()) carouselState.first else evCarouselState.first
            adapterList.add(
                SessionModel(
                    text = activity?.resources?.getString(R.string.active_sessions_header),
                    type = 10,
                    viewModel = viewModel,
                    session = null,
                    clicksFromCarousels = clicksFromCarousels,
                    clockSubject = clockSubject,
                    warningMessage = warningMessage,
                    warningType = SessionModel.WarningType.LONG_SESSION
                )
            )
        }

        if (evSessions.isNotEmpty()) {
            // True when some EV session has no other active regular session in its zone, and none
            // of the listed zoneNumbers matches any EV session's zone number. For example, with
            // "12,14" and an EV session in zone 14 there is no warning.
            val showCommercialWarning = evSessions.any { session ->
                !consecutiveSessions.any { consecutiveSession ->
                    consecutiveSession.zone.id == session.zone.id &&
                        consecutiveSession.id != session.id &&
                        DisposableExtensions.isActive(consecutiveSession)
                } &&
                    (zoneNumbers ?: "").split(",").none { zoneNumber ->
                        evSessions.any { evSession ->
                            evSession.zone.number == zoneNumber
                        }
                    }
            }

            var text: String? = null
            // The header goes on the EV row only when no long-session banner is shown and the
            // commercial banner is absent or dismissed; otherwise a banner above already carries
            // it.
            if (!evCarouselState.second && (!showCommercialWarning || state?.requiresParkingWarningDismissed == true)) {
                text = activity?.resources?.getString(R.string.active_sessions_header) ?: "Active Sessions"
            }
            if (showCommercialWarning && state?.requiresParkingWarningDismissed != true) {
                // The commercial banner takes the header unless the long-session banner, which
                // comes first, already has it.
                val warningText = if (evCarouselState.second) null else activity?.resources?.getString(R.string.active_sessions_header)
                val warningMessage = activity?.resources?.getString(R.string.open_session_warning_commercial)
                adapterList.add(
                    SessionModel(
                        text = warningText,
                        type = 10,
                        viewModel = viewModel,
                        session = null,
                        clicksFromCarousels = clicksFromCarousels,
                        clockSubject = clockSubject,
                        warningMessage = warningMessage,
                        warningType = SessionModel.WarningType.REQUIRES_PARKING
                    )
                )
            }
            adapterList.add(
                SessionModel(
                    text = text,
                    type = 9,
                    viewModel = viewModel,
                    session = evSessions,
                    clicksFromCarousels = clicksFromCarousels,
                    clockSubject = clockSubject,
                    evChargingEnabled = evChargingEnabled
                )
            )
        }

        if (gatedSessions.isNotEmpty()) {
            // No header if a long-session banner or the EV row is above; otherwise this row starts
            // the "Active Sessions" section.
            val text = if (evCarouselState.second || carouselState.second || evSessions.isNotEmpty()) {
                null
            } else {
                activity?.resources?.getString(R.string.active_sessions_header)
                    ?: "Active Sessions"
            }

            adapterList.add(
                SessionModel(
                    text = text,
                    type = 8,
                    viewModel = viewModel,
                    session = gatedSessions,
                    clicksFromCarousels = clicksFromCarousels,
                    clockSubject = clockSubject,
                    evChargingEnabled = evChargingEnabled
                )
            )
        }

        if (consecutiveSessions.isNotEmpty()) {
            // Regular sessions are split by activity. Active ones are sorted soonest-ending first
            // and past ones latest-ending first.
            val consecutiveSessionsFiltered = consecutiveSessions.filter { DisposableExtensions.isActive(it) }
            val pastSessionsFiltered = consecutiveSessions.filter { !DisposableExtensions.isActive(it) }

            if (consecutiveSessionsFiltered.isNotEmpty()) {
                // This header only checks whether gated or EV rows exist above.
                val text = if (gatedSessions.isNotEmpty() || evSessions.isNotEmpty()) {
                    null
                } else {
                    activity?.resources?.getString(R.string.active_sessions_header)
                        ?: "Active Sessions"
                }

                adapterList.add(
                    SessionModel(
                        text = text,
                        type = 2,
                        viewModel = viewModel,
                        session = consecutiveSessionsFiltered.sortedBy { it.endTime },
                        clicksFromCarousels = clicksFromCarousels,
                        clockSubject = clockSubject,
                        savedSessionLoadingSubject = savedSessionLoadingSubject,
                        evChargingEnabled = evChargingEnabled
                    )
                )
            }

            if (pastSessionsFiltered.isNotEmpty()) {
                val text = activity?.resources?.getString(R.string.recents_sessions_header) ?: "Recent Sessions"

                adapterList.add(
                    SessionModel(
                        text = text,
                        type = 5,
                        viewModel = viewModel,
                        session = pastSessionsFiltered.sortedByDescending { it.endTime },
                        clicksFromCarousels = clicksFromCarousels,
                        clockSubject = clockSubject,
                        savedSessionLoadingSubject = savedSessionLoadingSubject
                    )
                )
            }
        }

        // Loading row: shown only while loading and when regular, gated and EV lists are all
        // empty.
        if (state?.sessions.isNullOrEmpty() &&
            state?.gatedSessions.isNullOrEmpty() &&
            state?.evSessions.isNullOrEmpty() &&
            state?.isLoading == true
        ) {
            adapterList.add(
                SessionModel(
                    text = null,
                    type = 4,
                    viewModel = null,
                    session = null,
                    clicksFromCarousels = clicksFromCarousels,
                    clockSubject = clockSubject
                )
            )
        }

        // Onboarding row when there is no state, or when all three lists are empty and loading is
        // over. It uses the config message for the device language, then the formatted onboarding
        // string, then an empty text.
        if (state == null || (state.sessions.isEmpty() &&
                state.gatedSessions.isEmpty() &&
                state.evSessions.isEmpty() &&
                !state.isLoading)
        ) {
            val deviceLanguage = getCurrentLanguage()
            val text =
                state?.config?.sessionScreenMessages?.firstOrNull { it.localeIdentifier == deviceLanguage }?.message
                    ?: view?.resources?.getString(
                        R.string.on_board_description,
                        view?.resources?.getString(R.string.app_name),
                        preferences.getLocationName()
                    ) ?: ""
            adapterList.add(
                SessionModel(
                    text = text,
                    type = 1,
                    viewModel = null,
                    session = null,
                    clicksFromCarousels = clicksFromCarousels,
                    clockSubject = clockSubject
                )
            )
        }

        // With favourite geofence ids the ViewModel's sessions for those zones are offered;
        // otherwise the upcoming sessions.
        val favZoneIds = state?.config?.geofenceIds ?: emptyList()
        val sessionsToShow = if (favZoneIds.isNotEmpty()) viewModel.getSessionsFor(favZoneIds) else upcomingSessions

        // The information tile, while enabled, is always the first entry of the sheet's list.
        if (SessionPreferences(sharedPreferences).showInformationTile) {
            warningAdapterList.add(SessionModel(
                null,
                6,
                viewModel,
                null,
                clicksFromCarousels,
                clockSubject
            ))
        }

        // Saved sessions take precedence over upcoming ones, and showing them marks saved sessions
        // as seen. After that the upcoming row (type 3) is never added again, even once the saved
        // list is empty.
        if (showSavedSessions && savedSessions.isNotEmpty()) {
            // set the saved sessions as seen
            if (!SessionPreferences(sharedPreferences).savedSessionsSeen) {
                SessionPreferences(sharedPreferences).savedSessionsSeen = true
            }

            warningAdapterList.add(SessionModel(
                null,
                7,
                viewModel,
                null,
                clicksFromCarousels,
                clockSubject,
                savedSessionLoadingSubject,
                savedSessions
            ))
        } else if (showSavedSessions && sessionsToShow.isNotEmpty()) {
            if (!SessionPreferences(sharedPreferences).savedSessionsSeen) {
                warningAdapterList.add(SessionModel(
                    null,
                    3,
                    viewModel,
                    sessionsToShow,
                    clicksFromCarousels,
                    clockSubject
                ))
            }
        }

        // The sheet gets its own loading row while upcoming sessions load and none are known yet.
        if (state?.upcomingSessions.isNullOrEmpty() && state?.isUpcomingLoading == true) {
            warningAdapterList.add(SessionModel(
                null,
                4,
                null,
                null,
                clicksFromCarousels,
                clockSubject
            ))
        }

        // The main rows and the sheet's rows are published in the same pass, and then the sheet's
        // progress flag is updated from the same state.
        adapter.submitList(adapterList)
        newSessionSharedViewModel.setItems(warningAdapterList)
        updateNewSessionState()
    }

    private fun updateNewSessionState() {
        // showWarning returns true when the sheet has nothing to offer; that value becomes the
        // progress flag.
        val showProgress = showWarning()
        newSessionSharedViewModel.setShowProgress(showProgress)
    }

    private fun onConfirmPaymentEvent(result: QuoteSessionViewModel.ResultStatus?) {
        // Only results of checkouts started from this screen are handled. Every such result,
        // including unlisted ones, ends with reset, so the same result is not handled twice.
        if (result != null && confirmPaymentSharedViewModel.getScreen() == QuoteSessionViewModel.Screen.ACTIVE_SESSION_SCREEN) {
            when (result) {
                // Without a view only the reset below happens.
                QuoteSessionViewModel.ResultStatus.SUCCESS -> if (view != null) {
                    newSessionSharedViewModel.setShowEmpty(true)
                }
                QuoteSessionViewModel.ResultStatus.SUCCESS_SHOW_APP_REVIEW -> {
                    // The review dialog gets getEndTime()'s value and the SMS settings get
                    // getStartTime()'s; a null value skips the dialog.
                    confirmPaymentSharedViewModel.getEndTime()?.let {
                        showAppReviewDialog(it)
                    }
                }
                QuoteSessionViewModel.ResultStatus.SUCCESS_SHOW_SMS -> {
                    confirmPaymentSharedViewModel.getStartTime()?.let {
                        showSmsPreferences(it)
                    }
                }
                else -> {}
            }

            confirmPaymentSharedViewModel.reset()
        }
    }

    private fun onActiveSessionIdChanged(activeSessionId: Long?) {
        // All observers of the time-left value are dropped, which makes the resume observer
        // one-shot.
        confirmPaymentSharedViewModel.getTimeLeft().removeObservers(this)
        observeSessionById(activeSessionId)
    }

    private fun observeSessionById(sessionId: Long?) {
        // A null id does nothing. Otherwise the value is cleared, and the session is watched until
        // its first SUCCESS, which stops the watch and refreshes the list.
        if (sessionId != null) {
            confirmPaymentSharedViewModel.setTimeLeft(null)
            val session = sessionRepository.get(sessionId)
            session.observe(this) { resource ->
                if (resource.status == Status.SUCCESS) {
                    session.removeObservers(this)
                    viewModel.refresh()
                }
            }
        }
    }

    private fun clearSessionNotifications(context: Context) {
        // The stored notification is read before it is cleared, so its warning and expiry alarms
        // can still be cancelled.
        val notifier = SessionPreferences(sharedPreferences)
        val previousNotification = notifier.activeNotification

        SessionNotificationManager.cancelOngoingNotification(context)
        previousNotification?.let {
            SessionNotificationManager.cancelWarning(context, it)
            SessionNotificationManager.cancelExpiry(context, it)
        }
        notifier.activeNotification = null
        // Reset so that a later active notification is redrawn on the next tick.
        lastNotifiedMinute = null
    }

    private fun observeSessions() {
        // Runs on every loaded state, so observers from the previous call are removed before a new
        // LiveData is observed.
        expiringFirstSession?.removeObservers(this)
        activeSessionObserver = Observer { session ->
            session?.let {
                scheduleSessionNotification(it, getNotificationLeadMinutes(it))
            }
        }

        // The repository's first-expiring session, queried with arguments true and 1440L, becomes
        // the active notification each time it changes; a null session changes nothing.
        sessionRepository.getSessionExpiringFirst(true, 1440L).also { expiringFirstSession = it }.reObserve(
            this,
            activeSessionObserver
        )

        // Only one authorization subscription is kept in disposables: the old one is removed
        // before the new one is added.
        eventDisposable?.let { disposables.remove(it) }
        eventDisposable = authorizationEventProvider.toFlowable().subscribe {
            if (it == AuthorizationEventProvider.Event.UNAUTHORIZED) {
                context?.let { context -> clearSessionNotifications(context) }
            }
        }.also { disposables += it }
    }

    private fun scheduleNotifications(sessions: List<Session>) {
        // Without a context nothing is scheduled and the stored list stays as it was.
        val context = context ?: return
        val updatedNotifications = mutableListOf<SessionNotification>()
        sessions.forEach { session ->
            val zoneId = ZoneId.of(session.zone.timeZone)
            // The current time and the warning time are both taken in the session zone's time
            // zone.
            val now = ZonedDateTime.now(zoneId)
            val leadTimeMinutes = getNotificationLeadMinutes(session)
            // Every session passed here must have an end time, or the assertion throws.
            val durationMinutes = (session.endTime!!.toEpochSecond() -
                    session.startTime.toEpochSecond()) / 60
            val notificationTime = session.endTime!!
                .atZoneSameInstant(zoneId)
                .minusMinutes(leadTimeMinutes)
            // A session is skipped when its warning time has passed or it lasts under 24 hours.
            // For example, a 30-hour session with a 60-minute lead gets a warning one hour before
            // its end, while a 2-hour session gets none.
            if (notificationTime.isBefore(now) || durationMinutes < 24 * 60) {
                // Skip past warnings or short sessions
                return@forEach
            }
            // The trigger time is stored in epoch milliseconds.
            val notification = SessionNotification(
                session.id,
                session.endTime ?: OffsetDateTime.now(),
                session.zone.timeZone ?: ZoneId.systemDefault().id,
                notificationTime.toEpochSecond() * 1000,
                zoneNumber = session.zone.number
            )
            updatedNotifications.add(notification)
        }
        updatedNotifications.forEach { notification ->
            SessionNotificationManager.scheduleWarning(context, notification)
        }
        val previousNotifications = SessionPreferences(sharedPreferences).scheduledNotifications
        // Only the stored warnings of sessions missing from the new list are cancelled (a warning's
        // alarm is keyed by its session), after the new ones are scheduled.
        val removedNotifications = previousNotifications.filter { old -> updatedNotifications.none { it.id == old.id } }
        removedNotifications.forEach { notification ->
            SessionNotificationManager.cancelWarning(context, notification)
        }
        // The stored list is replaced by this run's warnings, so the next run cancels only
        // warnings dropped since then.
        SessionPreferences(sharedPreferences).scheduledNotifications = updatedNotifications
    }

    private fun onSessionsLoaded(sessionModel: ActiveSessionViewModel.ViewState) {
        // Observing the first-expiring session comes before scheduling the long-session warnings
        // for all loaded sessions.
        observeSessions()
        scheduleNotifications(sessionModel.sessions)
    }

    // Lead time of the first configured threshold, from the end of the list, that the session
    // duration exceeds; falls back to the last threshold.
    private fun getNotificationLeadMinutes(session: Session): Long {
        // Duration is in seconds and sessionLength is compared with it. For example, thresholds
        // (3600 s, 10) and (14400 s, 30) with a 5-hour session give 30, and a 30-minute session
        // gives the last entry, 30. A null end time makes the duration negative, so the last entry
        // is used. An empty list throws from last().
        val durationSeconds = (session.endTime?.toEpochSecond() ?: 0L) - session.startTime.toEpochSecond()
        return try {
            settingsRepo.config.sessionNotificationThresholds.reversed()
                .first { it.sessionLength < durationSeconds }
                .notificationOffset
        } catch (e: NoSuchElementException) {
            settingsRepo.config.sessionNotificationThresholds.last().notificationOffset
        }
    }

    private fun scheduleSessionNotification(session: Session, leadTimeMinutes: Long) {
        // Without a context nothing is posted or stored.
        val context = context ?: return
        // A session without an end time is treated as ending now.
        val sessionEndTime = session.endTime ?: OffsetDateTime.now()
        // The warning fires leadTimeMinutes before the end, in epoch milliseconds. For example, an
        // end at 12:00 with a 15-minute lead fires at 11:45.
        val notification = SessionNotification(
            session.id,
            sessionEndTime,
            session.zone.timeZone ?: ZoneId.systemDefault().id,
            1000 * sessionEndTime.minusMinutes(leadTimeMinutes).toEpochSecond(),
            leadTimeMinutes,
            session.zone.number
        )
        // Stored before posting, so clock ticks and clearSessionNotifications find this
        // notification.
        SessionPreferences(sharedPreferences).activeNotification = notification
        SessionNotificationManager.showOngoingNotification(context, notification)
        SessionNotificationManager.scheduleWarning(context, notification)
        SessionNotificationManager.scheduleExpiry(context, notification)
        // Cleared so the next tick redraws the new notification at once.
        lastNotifiedMinute = null
    }

    // Refreshes the ongoing notification at most once per minute while the session runs.
    private fun notifySessionEnding(clock: OffsetDateTime) {
        // Redraws stop once the clock passes the stored end time. For example, ticks at epoch
        // seconds 125 and 170 fall in minute 2, so only the first redraws.
        val context = context ?: return
        val notification = SessionPreferences(sharedPreferences).activeNotification
        if (notification != null && !clock.isAfter(notification.sessionEndTime)) {
            val currentNotifiedValue = clock.toEpochSecond() / 60
            val lastNotifiedValue = lastNotifiedMinute
            if (lastNotifiedValue == null || lastNotifiedValue != currentNotifiedValue) {
                lastNotifiedMinute = currentNotifiedValue
                SessionNotificationManager.showOngoingNotification(context, notification)
            }
        }
    }

    private fun showAddTimeDialog(sessionId: Long) {
        // The add-time sheet uses this tag; addTimeResultObserver checks the same tag to see
        // whether the sheet is gone.
        showFragment(AddTimeFragment.newInstance(sessionId, preferences.isAppUsingV3RatePicker), "ADD_TIME_FRAGMENT")
    }

    private fun showAppReviewDialog(sessionId: Long) {
        showFragment(AppReviewDialogFragment.newInstance(sessionId), "APP_REVIEW_DIALOG_FRAGMENT")
    }

    private fun showSmsPreferences(sessionId: Long) {
        showFragment(SmsSettingsFragment.newInstance(sessionId), "SMS_PREFERENCES_FRAGMENT")
    }

    private fun showFragment(fragment: Fragment, tag: String) {
        // A second request with a tag already present is ignored, so repeated taps don't stack
        // copies in the container.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.active_session_container, fragment, tag).commit()
        }
    }

    private fun showWarning(): Boolean {
        // An enabled information tile means the sheet has content, so no progress is shown.
        if (SessionPreferences(sharedPreferences).showInformationTile) {
            return false
        }
        val state = viewModel.state.value
        val sessions = state?.upcomingSessions ?: ArrayList()
        val zoneIds = state?.config?.geofenceIds ?: emptyList()

        val sessionsToShow = if (zoneIds.isNotEmpty()) {
            viewModel.getSessionsFor(zoneIds)
        } else {
            sessions
        }

        val savedSessions = state?.savedSessions ?: ArrayList()

        // Mirrors renderCarousels: once saved sessions were seen only the saved list counts,
        // otherwise the sessions for favourite zones or the upcoming ones. For example, seen and
        // no saved sessions gives true.
        return if (SessionPreferences(sharedPreferences).savedSessionsSeen) {
            savedSessions.isEmpty()
        } else {
            sessionsToShow.isEmpty()
        }
    }

    private fun showGatedDialog() {
        val state = viewModel.state.value
        // The dialog only opens when the user has a gated token.
        val token = state?.user?.gated?.gatedToken?.userToken

        if (token != null) {
            context?.let { context ->
                val builder = PaymentSheetBuilder(context)
                builder.title = context.resources?.getString(R.string.gated_park_create_session)
                builder.headerLayoutRes = R.layout.qr
                builder.itemLayoutRes = R.layout.dialog_list_item
                builder.closeText = context.resources?.getString(R.string.button_cancel)
                builder.subtitle = context.resources?.getString(R.string.pass_available_desc)
                // The QR image is made from the user token.
                builder.image = token.toQrCode(view)
                // Marked shown while open; dismissing clears the mark and refreshes the list.
                viewModel.setQuickParkDialogShown(true)
                builder.dismissListener = { _ ->
                    viewModel.setQuickParkDialogShown(false)
                    viewModel.refresh()
                }
                builder.build().show()
                builder.build()
            }
        }
    }

    private fun openCreateSession(evOnlyZones: Boolean = false) {
        analytics.logEvent("parking_session_new")
        // The token prompt is hidden first when a new session is required, so it doesn't stay over
        // the create flow.
        if (viewModel.isNewSessionRequired()) {
            newSessionSharedViewModel.setShowTokenPrompt(false)
        }
        // Casting activity to Activity throws when the fragment is detached.
        val activity = activity as Activity
        val showDisclaimer = viewModel.state.value?.config?.displayDisclaimer?.showOnNewSession
        // The create screen and setShowEmpty run in the callback given to showDialog, together
        // with the config's disclaimer flag for new sessions.
        showDialog(activity, showDisclaimer) {
            startActivity(
                Intent(this@ActiveSessionFragment.activity, ControllerActivity::class.java)
                    .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER)
                    .putExtra("BUNDLE_IS_APP_USING_V3_RATEPICKER", preferences.isAppUsingV3RatePicker)
                    .putExtra("BUNDLE_EV_ONLY_ZONES", evOnlyZones))
            newSessionSharedViewModel.setShowEmpty(true)
        }
    }

    // Launch parking history controller
    private fun openParkingHistory() {
        // Opens the history screen; only the controller key is passed.
        startActivity(Intent(activity, ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.PARKING_HISTORY_CONTROLLER))
    }

    // Save a quick park
    private fun saveQuickPark(session: Session) {
        // The purchased end time is used only when the flag is set and it is after the start;
        // otherwise the session's end time is used.
        val parkingTime = session.initialPurchasedEndTime?.takeIf {
            viewModel.configRepository.config.featureFlags.quickParkUsePurchasedEndTime &&
                it.isAfter(session.startTime)
        } ?: session.endTime
        val startTime = session.startTime.toEpochSecond()
        // Whole minutes from start to end. For example, 10:00 to 11:30 gives 90; no end time gives
        // 0 in the body below.
        val parkTime = parkingTime?.toEpochSecond()?.minus(startTime)?.div(60)
        // The ids are sent as strings.
        val vehicle = session.vehicle?.id.toString()
        val space = session.space?.id.toString()
        val zone = session.zone.id.toString()
        val sessionId = session.id.toString()
        val quickParkBody = SessionService.QuickParkSessionBody(parkTime ?: 0, vehicle, space, zone, sessionId)

        // A SUCCESS without data refreshes nothing and shows no message.
        viewModel.saveQuickPark(quickParkBody).observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (it.data != null) {
                        viewModel.refresh()
                        showMessage(R.string.save_session_success)
                    }
                }
                Status.ERROR -> {
                    // On error the rows' loading flag is cleared here. After a success, the
                    // refreshed state's flag reaches the rows through renderCarousels.
                    savedSessionLoadingSubject.onNext(false)
                    showError(R.string.save_session_failed)
                }
                else -> {}
            }
        }
    }

    // Delete a quick park
    private fun deleteSavedQuickPark(quickParkSessionId: String?) {
        // Same handling as saveQuickPark: refresh and message only on SUCCESS with data, and the
        // rows' loading is cleared on ERROR.
        viewModel.deleteQuickPark(quickParkSessionId.toString()).observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (it.data != null) {
                        viewModel.refresh()
                        showMessage(R.string.delete_session_success)
                    }
                }
                Status.ERROR -> {
                    savedSessionLoadingSubject.onNext(false)
                    showError(R.string.save_session_failed)
                }
                else -> {}
            }
        }
    }

    private fun addBottomSheet() {
        // Built with the quick park flag read in onViewCreated, so that must run first.
        newSessionBottomSheetFragment = NewSessionBottomSheetFragment.newInstance(showSavedSessions)
        val transaction = childFragmentManager.beginTransaction()
        // replace keeps a single sheet in its container, even when the view is created again.
        transaction.replace(R.id.new_session_manager, newSessionBottomSheetFragment, "NEW_SESSION_BOTTOM_SHEET_MANAGER_FRAGMENT")
        transaction.commit()
    }

    private fun setupCarousels(binding: CarouselBinding): RecyclerView {
        // The flags read in onViewCreated are passed to the adapter when it is created.
        adapter = ActiveSessionAdapter(activity as Context, showSavedSessions, zoneNumbers, isCommercialZone)
        return binding.carousel.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@ActiveSessionFragment.adapter
        }
    }

    // Returns the long session warning text and whether the warning is shown for the alert key.
    private fun computeCarouselState(
        alerts: List<Alert>,
        sessions: List<Session>,
        longSessionWarningDismissed: Boolean?,
        key: String
    ): Pair<String, Boolean> {
        // No alert for the key means a 0-hour limit, so any session running a full hour or more
        // counts. For example, with a 12-hour alert, a session started 13 hours ago shows the
        // warning unless it was dismissed.
        val alert = alerts.firstOrNull { it.type == key }
        val maxHours = alert?.durationHours ?: 0
        val showWarning = sessions.any {
            Duration.between(it.startTime, OffsetDateTime.now()).toHours() > maxHours
        } && longSessionWarningDismissed != true
        // The message is taken in the current language, then the alert's first message, then an
        // empty string.
        val message = alert?.messages?.firstOrNull { it.language == getCurrentLanguage() }?.text
            ?: alert?.messages?.firstOrNull()?.text
            ?: ""
        return Pair(message, showWarning)
    }

    /**
     * The screen name defined above is reported as this controller's name.
     */
    override val controllerName: String
        get() = screenName
}
