package app.parking.viewmodel

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.Scene
import analytics.AnalyticsTracker
import app.binding.MainScreenBinding
import app.display.ParkingSelectionViewModel
import app.display.QuoteSessionViewModel
import app.notification.ShowLoadingState
import app.parking.ui.QuoteStateUi
import app.parking.ui.ZoneFormScreen
import app.parking.ui.ZoneStateDialogs
import app.parking.ui.ZoneStateHandler
import app.parking.ui.bindRateState
import app.parking.ui.bindVehicle
import app.parking.ui.setUpButtons
import app.parking.ui.setUpZonePicker
import app.parking.ui.setupRateScreen
import app.parking.ui.setupVehicleEntry
import app.parking.ui.setupZoneEntry
import app.parking.ui.showSpaceEntry
import app.parking.ui.showZoneOptions
import app.parking.viewmodel.ParkingViewModel.Screen
import app.parking.viewmodel.ParkingViewModel.ViewState
import app.picker.ItemPicker
import app.vehiclelist.VehicleSharedViewModel
import com.bluelinelabs.conductor.Router
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.reObserve
import io.parking.core.data.space.Space
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZoneAdapter
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import messages.UiMessage
import navigation.MainNavigationEventHandler
import notification.NotificationConfig
import notification.NotificationQueue
import picker.BaseCardPicker
import tracking.ScreenTracker
import ui.base.BaseFragment
import javax.inject.Inject

/**
 * The create-session screen that ControllerActivity hosts for CREATE_SESSION_CONTROLLER (the
 * intent's extras are its arguments: BUNDLE_SELECTED_ZONE, a zone as JSON, BUNDLE_EV_ONLY_ZONES,
 * BUNDLE_PRELOAD_ZONE_ID, BUNDLE_PRELOAD_VEHICLE_ID). It shows the scene of each step of
 * [ParkingViewModel]'s state (zone, space or vehicle, duration, quote) in one container; the
 * helpers in app.parking.ui bind the scenes, and the last step opens checkout.
 */
class CreateSessionController(args: Bundle) : BaseFragment(args) {

    /** Which duration a quote is asked for: the one picked, or the rate's longest. */
    enum class DurationMode { SELECTED_DURATION, MAX_DURATION }

    /** The step a server error's retry dialog runs again. */
    enum class PickerScreen { NONE, RATES, SPACE, SPACE_AVAILABILITY, SPACE_LIST, VEHICLE }

    /** How a zone's notification banners look. */
    enum class AlertStyle { DEFAULT, WARNING, ERROR }

    override val screenName = "create_session"

    @Inject
    lateinit var viewModel: ParkingViewModel

    @JvmName("parkingViewModel") fun getViewModel() = viewModel

    @Inject
    lateinit var preferences: AppPreferences

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel

    lateinit var binding: MainScreenBinding
    var childRouter: Router? = null
    var zoneLabel: TextView? = null
    var zoneNameLabel: TextView? = null
    var statusLabel: TextView? = null
    var showErrorLabel: TextView? = null
    var picker: BaseCardPicker? = null
    var dialog: AlertDialog? = null

    /** The duration picked, in minutes, that the quote is asked for. */
    var selectedDuration: Long? = null

    private var shownScreen: Screen? = null
    private val notifications = HashMap<String?, Snackbar>()

    val analytics: AnalyticsTracker get() = analytics()
    val toolbar: Toolbar? get() = toolbarView()
    val toolbarTint: Int get() = ContextCompat.getColor(activity!!, R.color.colorPrimary)
    val screenTracker: ScreenTracker get() = ScreenTracker(analytics)
    val vehicleSharedViewModel: VehicleSharedViewModel
        get() = ViewModelProvider(activity as FragmentActivity)[VehicleSharedViewModel::class.java]
    val sessionTracker: ParkingSelectionViewModel
        get() = ViewModelProvider(activity as FragmentActivity)[ParkingSelectionViewModel::class.java]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        binding = MainScreenBinding.inflate(inflater, container, false)
        shownScreen = null
        return binding.root
    }

    override fun onCreated() {
        viewModel.setLocked(args.getBoolean("BUNDLE_EV_ONLY_ZONES"))
    }

    override fun onViewCreated(view: View) {
        viewModel.getViewStateLiveData().reObserve(this) { render(it) }
        confirmPaymentSharedViewModel.result().reObserve(this, Observer<QuoteSessionViewModel.ResultStatus?>(::onConfirmPaymentEvent))
    }

    /**
     * The result of the checkout this screen opened (openConfirmPayment tags it) is taken here, so
     * no other screen sees it: the session is paid, and the flow goes back to the screen that opened it.
     */
    private fun onConfirmPaymentEvent(result: QuoteSessionViewModel.ResultStatus?) {
        if (result != null && confirmPaymentSharedViewModel.getScreen() == QuoteSessionViewModel.Screen.CREATE_SESSION_SCREEN) {
            confirmPaymentSharedViewModel.reset()
            activity?.finish()
        }
    }

    /**
     * Shows the state's step once when it is reached (the zone entry takes later zone lists, the
     * space list a further page), then its error as a message or the retry dialog.
     */
    private fun render(state: ViewState) {
        val again = state.screen == Screen.ENTER_ZONE || state.screen == Screen.ENTER_SPACE && state.newPageLoaded
        if (state.screen != shownScreen || again) showStep(state)
        showError(state)
    }

    private fun showStep(state: ViewState) {
        shownScreen = state.screen
        when (state.screen) {
            Screen.LOAD_ZONE_CONFIGURATION -> setUpZonePicker(state)
            // The cards are checked when the flow starts with no zone, and again with a quote's request.
            Screen.CARD_FETCHED -> if (state.selectedZone == null) {
                setupZoneEntry(state)
                viewModel.triggerRecentZones()
            }
            Screen.ENTER_ZONE -> setupZoneEntry(state)
            Screen.MULTI_ZONE_OPTION -> showZoneOptions(state)
            Screen.CHECK_ZONE_AVAILABILITY -> ZoneStateHandler.handleZoneState(this, state)
            Screen.FETCH_SPACES -> if (!state.newPageLoaded) state.selectedZone?.let { viewModel.selectZoneSpaces(it) }
            Screen.ENTER_SPACE -> showSpaceEntry(state)
            Screen.CHECK_SPACE_AVAILABILITY -> state.selectedSpace?.let { viewModel.selectSpaceForCheck(it) }
            Screen.FETCH_VEHICLES -> {
                val vehicleId = args.getLong("BUNDLE_PRELOAD_VEHICLE_ID")
                if (vehicleId > 0) viewModel.selectVehicleId(vehicleId) else state.selectedZone?.let { viewModel.selectZoneVehicles(it) }
            }
            Screen.ENTER_VEHICLE -> setupVehicleEntry(state)
            Screen.ENTER_ADDITIONAL_INFO -> ZoneFormScreen.showZoneForm(this, state)
            Screen.FETCH_RATES -> if (!state.fetchedRates) viewModel.triggerZoneAvailability()
            Screen.CHOOSE_DURATION -> setupRateScreen(state)
            Screen.ENTER_RATE, Screen.ENTER_RATE_QUOTE_EXPIRED -> bindRateState(state)
            Screen.QUOTE_RECEIVED -> QuoteStateUi.showQuotesReceivedState(this, state)
            Screen.OPEN_EV_CHARGER_SELECTION -> state.selectedZone?.let { zone ->
                startActivity(
                    Intent(activity, ControllerActivity::class.java)
                        .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerKey.EV_CHARGING_STATION_DETAILS_CONTROLLER)
                        .putExtra("BUNDLE_ZONE_ID", zone.uuid)
                        .putExtra("BUNDLE_SELECTED_ZONE", GsonBuilder().create().toJson(zone))
                )
            }
            Screen.FETCH_QUOTE -> Unit
        }
    }

    private fun showError(state: ViewState) {
        val error = state.error ?: return
        when (error) {
            ViewState.Type.NONE -> return
            ViewState.Type.RETRY_FIRST, ViewState.Type.RETRY_SECOND, ViewState.Type.RETURN_HOME ->
                ZoneStateDialogs.showZoneDialog(this, state)
            else -> showErrorMessage(
                state.lockoutsCustomError
                    ?: QuoteService.QuoteErrorType.entries.firstOrNull { state.errorMessage?.contains(it.errorType) == true }?.errorString
                    ?: getString(errorText(error))
            )
        }
        viewModel.clearError()
    }

    private fun errorText(error: ViewState.Type): Int = when (error) {
        ViewState.Type.ZONE_NOT_FOUND, ViewState.Type.SINGLE_ZONE_NOT_FOUND -> R.string.create_session_zone_not_found
        ViewState.Type.ZONE_IS_CLOSED -> R.string.warning_zone_closed
        ViewState.Type.SPACE_NOT_FOUND -> R.string.create_session_space_not_found
        ViewState.Type.SPACE_CLOSED, ViewState.Type.FREE_PARKING_COMMUNICATION -> R.string.create_session_space_closed
        ViewState.Type.FETCH_QUOTE_FAILED -> R.string.create_session_quote_failed
        else -> R.string.error_generic
    }

    /** Shows the message in the scene's error label, or as a notification when it has none. */
    fun showErrorMessage(message: String) {
        showErrorLabel?.takeIf { it.isAttachedToWindow }?.apply {
            text = message
            visibility = View.VISIBLE
        } ?: showMessage(UiMessage.error(message))
    }

    fun showErrorMessage(messageId: Int) = showErrorMessage(getString(messageId))

    fun showMessage(message: UiMessage) {
        activity?.let {
            NotificationQueue(it).add(
                if (message.isError) NotificationConfig.error(message.text) else NotificationConfig.message(message.text)
            ).show()
        }
    }

    /** Shows a notification over the screen: its message, or its layout; [dismissNotification] takes it away by tag. */
    fun showNotification(state: ShowLoadingState) {
        val view = view ?: return
        val snackbar = Snackbar.make(view, state.message.orEmpty(), Snackbar.LENGTH_LONG)
        state.style?.let { layout ->
            (snackbar.view as ViewGroup).addView(LayoutInflater.from(view.context).inflate(layout, snackbar.view as ViewGroup, false))
        }
        notifications.put(state.tag, snackbar)?.dismiss()
        snackbar.show()
    }

    fun dismissNotification(tag: String) {
        notifications.remove(tag)?.dismiss()
    }

    /** The current scene's loader. */
    fun showLoading(show: Boolean) {
        Scene.getCurrentScene(binding.contentLayout)?.sceneRoot?.findViewById<LoaderBar>(R.id.loader)?.apply {
            if (show) show() else hide()
        }
    }

    /** The selected zone's name, or what the app calls a zone when it has none. */
    fun getZoneTitle(state: ViewState): String =
        state.selectedZone?.name?.ifEmpty { null } ?: viewModel.getZoneName(activity!!)

    /** Asks for the quote of the picked duration (the continue button). */
    fun proceedToNextState() = setUpButtons()

    /** The duration button of [mode] was pressed: it is logged and its quote asked for. */
    fun setAnalytics(mode: DurationMode) {
        analytics.logEvent("create_session_duration_${mode.name.lowercase()}")
        setUpButtons(mode)
    }

    /** Google Pay can't be had here, so it is never ready for [cards]. */
    fun checkPayReadiness(cards: List<String>): Task<Boolean> = Tasks.forResult(false)

    fun toPaymentOptionLabels(types: List<String>): List<String> =
        types.map { type -> type.replaceFirstChar { it.uppercase() } }

    /** A payment type was chosen for a zone that takes a wallet only: checkout offers it. */
    fun onPaymentTypeSelected(type: String, isWalletOnly: Boolean) {
        viewModel.getViewStateLiveData().value?.let { ui.parkingsession.navigateToConfirmPaymentScreen(this, it) }
    }

    /** A scene's space row is left out when no space is picked (the zone is paid by plate). */
    fun bindSpaceView(state: ViewState, scene: Scene) {
        if (state.selectedSpace == null) scene.sceneRoot.findViewById<View>(R.id.spaceLayout)?.visibility = View.GONE
    }

    /** The typed text narrows the shown picker's list. */
    fun onZoneTextChanged(text: String) {
        picker?.filter(text)
    }

    fun getEntryWatcher(): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onZoneTextChanged(s.toString())
        override fun afterTextChanged(s: Editable?) = Unit
    }

    fun setZoneEntryListener(picker: BaseCardPicker?) {
        this.picker = picker
    }

    /** The vehicle chosen is shown in the entry field, selected. */
    fun setZoneEntry(text: String?, selected: Boolean) {
        zoneLabel?.text = text
        zoneLabel?.isSelected = selected
    }

    /** A zone of the list is checked; the no-match row looks up what was typed. */
    fun getZonePickerListener() = object : ZonePicker.PickerListener {
        override fun onItemSelected(item: ZoneAdapter.Item) {
            item.zone?.let { viewModel.selectZone(it) } ?: item.noResultsZone.takeIf { it.isNotEmpty() }?.let { viewModel.selectZoneNumber(it) }
        }

        override fun onSelectionCleared() = Unit

        override fun onRequestLocation() {
            activity?.requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
    }

    fun getVehiclePickerListener() = object : ItemPicker.PickerItemCallback<VehiclePicker.Item> {
        override fun onItemSelected(item: VehiclePicker.Item) = bindVehicle(item.vehicle)
        override fun onSelectionCleared() = Unit
    }

    /** A space of the list is checked; reaching the list's end loads its next page. */
    val spacePickerListener = object : ItemPicker.PickerItemCallback<Space> {
        override fun onItemSelected(item: Space) = viewModel.selectSpaceObject(item)
        override fun onSelectionCleared() = viewModel.triggerSpaceNextPage()
    }
}
