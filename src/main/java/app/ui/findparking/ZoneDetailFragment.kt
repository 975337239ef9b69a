/*
 * Shows one selected parking zone in a hideable bottom sheet over a map. For zones with charging
 * locations it also shows charger counts, tariffs and power. onViewCreated sets up the sheet, then
 * pushes the current selectedZoneLive value through zoneObserver. zoneObserver binds the fields
 * the zone already carries and starts a fetch, whose Resource result goes to resourceObserver.
 * Sheet state moves both ways through the shared view model: bottomSheetCallback writes settled
 * states into it, and sheetStateObserver applies states coming from it. Button handlers open
 * ControllerActivity with a controller key, show a dialog or start an external map app.
 */
package app.ui.findparking

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.DetailScreenBinding
import navigation.MainNavigationEventHandler
import app.config.LocalizedMessage
import app.extensions.formatConnectorsText
import app.extensions.formatTariffText
import extensions.generateQrCode
import app.format.setImage
import app.extensions.isAvailableStatus
import app.extensions.resolveColor
import app.format.PaymentSheetBuilder
import app.format.fromHtmlWithLinks
import app.format.multiplyAndFormat
import app.format.showDialog
import legend.LegendPinsAdapter
import legend.MapLegendPoi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.GsonBuilder
import com.mapbox.geojson.Point
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.user.User
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.cpolocation.Connectors
import io.parking.core.data.zone.cpolocation.EvSes
import io.parking.core.data.zone.OccupancyLevel
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey.EV_CHARGING_CONTROLLER
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey.EV_CHARGING_STATION_DETAILS_CONTROLLER
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey.GATED_PARKING_CONTROLLER
import ui.base.BaseController
import javax.inject.Inject

class ZoneDetailFragment : BaseController() {
    lateinit var viewModelFactory: MainNavigationEventHandler
    /**
     * Holds the view binding only between onCreateView and onDestroyView, and is set back to null
     * in onDestroyView so views are not kept past the view lifecycle.
     */
    private var binding: DetailScreenBinding? = null

    /**
     * Non-null accessor over binding, so reading it outside that window, for example from a late
     * observer or click, throws a NullPointerException.
     */
    private val getBinding: DetailScreenBinding
        get() = binding!!
    /**
     * Assigned in setupBottomSheet. sheetStateObserver reads it, and that observer only gets
     * values once the fragment is started, after onViewCreated has assigned it.
     */
    lateinit var behavior: BottomSheetBehavior<*>
    /**
     * Must be set before onCreate, which registers an observer on this view model.
     */
    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel

    /**
     * Set from each zone bound in bindZone. setupMapLegend only checks whether it is null, to
     * choose between building the legend and hiding it.
     */
    private var occupancyLevel: OccupancyLevel? = null
    /**
     * Created in setupMapLegend only when occupancyLevel is non-null, so it stays uninitialized
     * otherwise.
     */
    private lateinit var mapLegendPinsAdapter: LegendPinsAdapter

    /**
     * Straight-line distance in metres from the user's last Location to the zone, which
     * Location.distanceBetween writes into the one-element array. Returns 0 when no Location is
     * available, and bindZone treats 0 as nothing to show.
     */
    private fun distanceToZone(zone: Zone): Float {
        val userLocation = (findParkingViewModel.userLocationLive.value as? Location) ?: return 0f
        val distance = FloatArray(1)

        android.location.Location.distanceBetween(
                userLocation.latitude,
                userLocation.longitude,
                zone.location.lat,
                zone.location.lng,
                distance
        )

        return distance[0]
    }

    private fun isGoogleMapsInstalled(): Boolean {
        return try {
            // getApplicationInfo throws NameNotFoundException when the package is absent. A null
            // activity or package manager also gives false, because the null chain compares null
            // != null.
            activity?.packageManager?.getApplicationInfo("com.google.android.apps.maps", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isWazeInstalled(): Boolean {
        return try {
            activity?.packageManager?.getApplicationInfo("com.waze", 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Runs from the park buttons once the disclaimer dialog passes. Gated zones open the gated
     * controller, or the token QR dialog when auto reload is on and cards exist. Other zones open
     * the create-session controller only if parking is enabled and either occupancy.open or isOpen
     * is true. Anything else shows the full message.
     */
    private fun openController(zone: Zone) {
        // Shows the buttons and hides the spinners before any branch, because bindZone left the
        // progress views showing while the zone loads.
        setSectionVisibility(View.VISIBLE, View.INVISIBLE)
        if (zone.isGated) {
            if (findParkingViewModel.getAutoReloadOn() && findParkingViewModel.getHasCards()) {
                showGatedDialog()
            } else {
                startActivity(Intent(activity, ControllerActivity::class.java)
                        .putExtra("CONTROLLER_KEY", GATED_PARKING_CONTROLLER))
            }
        } else if (zone.settings.parkingEnabled && (zone.occupancy?.open == true || zone.isOpen)) {
            // The zone travels as a JSON string made by Gson under BUNDLE_SELECTED_ZONE, next to
            // the controller key.
            startActivity(Intent(activity, ControllerActivity::class.java)
                    .putExtra("CONTROLLER_KEY", CREATE_SESSION_CONTROLLER)
                    .putExtra("BUNDLE_SELECTED_ZONE",
                            GsonBuilder().create().toJson(zone)))
        } else {
            showMessage(R.string.detail_zone_full)
        }
    }

    /**
     * Waits for the first layout pass, when view heights are known, and unregisters itself at once
     * so the body runs only one time.
     */
    private fun observeLayout(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The peek height equals the content layout height, so the collapsed sheet shows
                // exactly that block.
                behavior.peekHeight = getBinding.contentLayout.height
                // Map padding is the sheet height minus its top offset. For example, height 800
                // and top 300 give a padding of 500.
                findParkingViewModel.setMapBottomPadding(getBinding.bottomLayout.height - getBinding.bottomLayout.top)
            }
        })
    }

    /**
     * Wires the clicks that only need the zone. It is called on every bindZone, and each
     * setOnClickListener call replaces the view's earlier listener.
     */
    private fun bindClickListeners(zone: Zone, binding: DetailScreenBinding) {
        binding.summaryPanel.secondaryButton.setOnClickListener {
            openMapNavigation(zone)
        }
        binding.boxPanel.materialButton.setOnClickListener {
            openMapNavigation(zone)
        }

        // The close icon hides the sheet, clears the map padding and hands over to the nearby
        // sheet at half height. The hidden state also reaches bottomSheetCallback, which removes
        // this fragment.
        binding.iconB.setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            findParkingViewModel.setMapBottomPadding(0)
            findParkingViewModel.setZoneSheetState(BottomSheetBehavior.STATE_HIDDEN)
            findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        }

        // This runs after the nearby-search block in bindZone, so GONE is the header visibility
        // that remains after each bind.
        binding.labelPanel.header.root.visibility = View.GONE

        // Flips the stored rates flag and redraws only the rates row.
        binding.headerPanel.summaryRow.root.setOnClickListener {
            findParkingViewModel.setEvBadgeShown(!findParkingViewModel.getEvBadgeShown())
            updateRatesInfo(binding)
        }

        // Flips the stored shown flag and redraws the parking and charging sections from it.
        binding.sectionD.setOnClickListener {
            findParkingViewModel.setScreenShown(!findParkingViewModel.getScreenShown())
            updateEvInfo(zone, binding)
        }
    }

    /**
     * The flag lives in the view model, so it survives rebinding the same zone. sectionA always
     * follows the flag. sectionB follows it only for zones with an ocpi_location charging zone
     * while nearby search is enabled; otherwise sectionB keeps its current visibility.
     */
    private fun updateEvInfo(zone: Zone, binding: DetailScreenBinding) {

        val shown = findParkingViewModel.getScreenShown()

        val parkingInfoLayout = binding.sectionA
        val evChargingInfoLayout = binding.sectionB

        parkingInfoLayout.visibility = if (shown) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (zone.chargingZones?.any { it.type == "ocpi_location" } == true) {
            if (findParkingViewModel.getNearbySearchEnabled()) {
                evChargingInfoLayout.visibility = if (shown) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

        // The text and the green or grey icon mirror the flag.
        if (shown) {
            binding.textA.text = getString(R.string.screen_read_is_shown)
            binding.iconA.setImageResource(R.drawable.ic_green_17)
        } else {
            binding.textA.text = getString(R.string.screen_read_is_hidden)
            binding.iconA.setImageResource(R.drawable.ic_grey_17)
        }
    }

    /**
     * Same pattern for the rates row: rightLayout is visible only while the stored flag is true,
     * and the subtitle and icon switch with it.
     */
    private fun updateRatesInfo(binding: DetailScreenBinding) {
        val evOnly = findParkingViewModel.getEvBadgeShown()
        binding.headerPanel.summaryRow.rightLayout.visibility = if (evOnly) View.VISIBLE else View.GONE

        if (evOnly) {
            binding.headerPanel.summaryRow.subtitleText.text = getString(R.string.mock_estimated_rates_is_shown)
            binding.headerPanel.summaryRow.iconImage.setImageResource(R.drawable.ic_green_17)
        } else {
            binding.headerPanel.summaryRow.subtitleText.text = getString(R.string.mock_estimated_rates_is_hidden)
            binding.headerPanel.summaryRow.iconImage.setImageResource(R.drawable.ic_grey_17)
        }
    }


    /**
     * The sheet can hide fully and ignores content height for its states. With halfExpandedRatio
     * 0.385, a 2000 px parent gives a half-expanded height of about 770 px.
     */
    private fun setupBottomSheet(view: View) {
        behavior = BottomSheetBehavior.from(getBinding.bottomLayout).apply {
            isHideable = true
            isFitToContents = false
            halfExpandedRatio = 0.385f
            // Restores the last state stored in the view model and falls back to half expanded on
            // first show.
            state = findParkingViewModel.zoneSheetStateLive.value ?: BottomSheetBehavior.STATE_HALF_EXPANDED
            // The same callback object is removed again in onDestroyView.
            addBottomSheetCallback(bottomSheetCallback)
        }
        observeLayout(view)
    }

    /**
     * Returns without showing anything when the current user has no gated user token. Otherwise
     * the token is rendered as a QR image inside a payment sheet that uses the gated title,
     * subtitle and close texts.
     */
    private fun showGatedDialog() {
        val token = (findParkingViewModel.userLive.value as? User)?.gated?.gatedToken?.userToken ?: return
        activity?.let {
            val builder = PaymentSheetBuilder(it)
            builder.title = resources.getString(R.string.gated_token_title)
            builder.headerLayoutRes = R.layout.layout_qr_code_header
            builder.closeItemLayoutRes = R.layout.layout_dialog_footer
            builder.closeText = resources.getString(R.string.gated_dialog_close)
            builder.subtitle = resources.getString(R.string.gated_token_content)
            builder.setImage(token.generateQrCode(view))
            builder.build().show()
            builder.build()
        }

    }

    /**
     * Wires the charging button. It is only called for zones that have an ocpi_location charging
     * zone.
     */
    private fun bindNotificationButton(zone: Zone, binding: DetailScreenBinding) {
        binding.boxPanel.buttonTwo.setOnClickListener {

            //find screen id to launch start charging
            val screenIdForStartCharging: ControllerKey = if (findParkingViewModel.getEvAutoReloadOn() && findParkingViewModel.getHasCards()) {
                EV_CHARGING_STATION_DETAILS_CONTROLLER
            } else {
                EV_CHARGING_CONTROLLER
            }

            //Validate notification is Optional or mandatory
            val hasRequiredNotification = zone.notifications?.any { it.required }
            // Null notifications and a list with no required entry both let charging start,
            // because the check is != true.
            if (hasRequiredNotification != true) {
                startActivity(Intent(activity, ControllerActivity::class.java)
                        .putExtra("CONTROLLER_KEY", screenIdForStartCharging)
                        .putExtra("BUNDLE_ZONE_ID", zone.uuid)
                        .putExtra("BUNDLE_SELECTED_ZONE", GsonBuilder().create().toJson(zone)))
            } else {
                // The first required notification's message is shown and nothing starts.
                val mandatoryNotification = zone.notifications?.firstOrNull { it.required }
                mandatoryNotification?.message?.let { showError(it) }
            }
        }
    }

    /**
     * Ignores the transient dragging and settling states, so only settled states are stored in the
     * view model.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_DRAGGING ||
                    newState == BottomSheetBehavior.STATE_SETTLING) {
                return
            }

            // Storing the state here lets sheetStateObserver skip it, because that observer only
            // applies states that differ from behavior.state.
            findParkingViewModel.setZoneSheetState(newState)
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // A hidden sheet ends this screen: the shared screen state switches to the nearby
                // sheet and the fragment removes itself with its own transaction.
                findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                parentFragmentManager.beginTransaction().remove(this@ZoneDetailFragment).commit()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    /**
     * Applies sheet states set elsewhere, such as the close icon or another screen. The inequality
     * check stops a loop: setting behavior.state fires bottomSheetCallback, which writes the same
     * value back, and that value is then ignored.
     */
    private val sheetStateObserver = Observer<Int?> { state ->
        if (state != null && state != behavior.state) {
            behavior.state = state
            findParkingViewModel.setMapBottomPadding(getBinding.bottomLayout.height - getBinding.bottomLayout.top)
        }
    }

    /**
     * Builds a fixed four-entry pin legend when the bound zone had an occupancy level; otherwise
     * it hides legend_block. It runs after zoneObserver in onViewCreated, so occupancyLevel comes
     * from the zone bound just before.
     */
    private fun setupMapLegend(view: View) {
        if (occupancyLevel != null) {
            view.findViewById<TextView>(R.id.legend_main_title)!!.text = getString(R.string.map_legend_title)

            //Generate dynamic pins list here
            val availableSpotsPin = MapLegendPoi(listOf(LocalizedMessage("default", "", getString(R.string.map_legend_title_spots_avail))), "", R.drawable.ic_pin_avail)
            val zoneDisablePin = MapLegendPoi(listOf(LocalizedMessage("default", "", getString(R.string.map_legend_title_zone_disable))), "", R.drawable.ic_pin_disabled)
            val zoneFullPin = MapLegendPoi(listOf(LocalizedMessage("default", "", getString(R.string.map_legend_title_full))), "", R.drawable.ic_pin_full)
            val zoneClosedPin = MapLegendPoi(listOf(LocalizedMessage("default", "", getString(R.string.map_legend_title_zone_closed))), "", R.drawable.ic_pin_closed)

            val mapLegendList = listOf(availableSpotsPin, zoneDisablePin, zoneFullPin, zoneClosedPin)
            //Show dynamic legend for each type
            findParkingViewModel.setFilteredTypes(mapLegendList)
            mapLegendPinsAdapter = LegendPinsAdapter()
            getBinding.emptyList.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = mapLegendPinsAdapter
            }
            mapLegendPinsAdapter.setItems(findParkingViewModel.getFilteredTypes())
            mapLegendPinsAdapter.setMapReady(findParkingViewModel.getMapReady())
        } else {
            view.findViewById<RelativeLayout>(R.id.legend_block)!!.visibility = View.INVISIBLE
        }
    }

    /**
     * Fills in what the selected zone already carries before the fetch finishes. Progress views
     * stay up until resourceObserver calls setSectionVisibility again.
     */
    private fun bindZone(zone: Zone, binding: DetailScreenBinding) {
        setSectionVisibility(View.INVISIBLE, View.VISIBLE)
        // The view model's default search text is joined to the zone number with a space, for
        // example the default text plus " 12".
        val text = findParkingViewModel.getDefaultSearchText(activity as Context) + " " + zone.number
        binding.textE.text = text
        binding.labelPanel.titleText.text = zone.name
        occupancyLevel = zone.occupancy?.occupancyLevel
        zone.occupancy?.occupancyLevel?.let {
            binding.labelPanel.icon.setImageResource(it.iconResourceId)
        }
        val locationReady = findParkingViewModel.locationReadyLive.value ?: false
        // A distance shows only once the location is ready. A nonzero zone.distance wins;
        // otherwise one is computed from the user location. A 0 in both cases leaves the text
        // blank.
        binding.labelPanel.subtitleText.text = when {
            !locationReady -> ""
            zone.distance != 0f -> {
                findParkingViewModel.formatDistance(activity as Context, zone.distance)
            }
            distanceToZone(zone) != 0f -> {
                findParkingViewModel.formatDistance(activity as Context, distanceToZone(zone))
            }
            else -> ""
        }

        // Available spaces are total minus occupied: 50 total and 47 occupied show "Spaces: 3",
        // while full or overbooked zones show an empty string. If either count is null, the text
        // keeps its previous value.
        if (zone.occupancy?.spacesTotal != null && zone.occupancy?.spacesOccupied != null) {
            val totalSpots = zone.occupancy?.spacesTotal ?: 0
            val occupiedSpots = zone.occupancy?.spacesOccupied ?: 0
            val availableSpots = totalSpots - occupiedSpots
            binding.labelPanel.valueText.text = if (availableSpots > 0) {
                "Spaces: $availableSpots"
            } else {
                ""
            }
        }
        // Cleared here. bindZoneStatus fills in the status once the fetched zone arrives.
        binding.labelPanel.labelText.text = ""

        if (!findParkingViewModel.getAutoReloadPromptShown()) {
            binding.labelPanel.footerText.visibility = View.GONE
            binding.labelPanel.labelText.visibility = View.GONE
        }

        //Show hide panels depend how user open's zone from nearby parking or charger
        if (findParkingViewModel.getNearbySearchEnabled()) {
            if (zone.chargingZones?.any { it.type == "ocpi_location" } == true) {
                binding.boxPanel.root.visibility = View.VISIBLE
                binding.summaryPanel.root.visibility = View.GONE
                binding.labelPanel.header.root.visibility = View.VISIBLE
                binding.headerPanel.root.visibility = View.VISIBLE
            } else {
                binding.boxPanel.root.visibility = View.GONE
                binding.summaryPanel.root.visibility = View.VISIBLE
                binding.labelPanel.header.root.visibility = View.GONE
                binding.headerPanel.root.visibility = View.GONE
            }
        }

        bindClickListeners(zone, binding)

        // Centres the shared map camera on the zone. Point.fromLngLat takes longitude first.
        findParkingViewModel.cameraCenterLive.value = Point.fromLngLat(
                zone.location.lng,
                zone.location.lat)
        // The two toggled sections are redrawn from their stored flags, so a rebind keeps the
        // user's choices.
        updateRatesInfo(binding)
        updateEvInfo(zone, binding)
    }

    /**
     * The status starts from the open state, and disabled parking overrides it with the full text
     * in grey. Only zones with parking enabled get park-button handlers, and those show the
     * disclaimer dialog before calling openController.
     */
    private fun bindZoneStatus(zone: Zone) {
        var status: String
        var color = 0
        if (zone.occupancy?.open == true || zone.isOpen) {
            status = resources.getString(R.string.card_item_spaces_available)
            color = R.color.green_normal
        } else {
            status = resources.getString(R.string.detail_status_full)
            color = R.color.grey
        }

        if (!zone.settings.parkingEnabled) {
            status = resources.getString(R.string.detail_status_full)
            color = R.color.grey
            // Both arguments INVISIBLE hide the buttons and their progress views together, while
            // the scroll view stays visible.
            setSectionVisibility(View.INVISIBLE, View.INVISIBLE)
        } else {
            getBinding.summaryPanel.primaryButton.setOnClickListener {
                showDialog(activity as Context, findParkingViewModel.settingsRepo.getCurrentConfig().displayDisclaimer.showOnZoneInfoParkHere
                ) { openController(zone) }
            }
            getBinding.boxPanel.buttonOne.setOnClickListener {
                showDialog(activity as Context, findParkingViewModel.settingsRepo.getCurrentConfig().displayDisclaimer.showOnZoneInfoParkHere
                ) { openController(zone) }
            }
        }

        getBinding.labelPanel.labelText.text = status
        getBinding.labelPanel.labelText.setTextColor(ContextCompat.getColor(activity as Context, color))
    }

    /**
     * Sums up every EVSE of every charging zone, skipping REMOVED ones, into per-level
     * availability, tariff text, the strongest connector and the connector list. It returns early
     * when the fragment has no context.
     */
    private fun bindChargerDetails(zone: Zone) {
        // Ensure we have a context
        val context = context ?: return
        val colorGrey = resolveColor(resources, R.color.grey)
        val colorGreen = resolveColor(resources, R.color.green_normal)
        val primaryStatusTextView = getBinding.headerPanel.valueOne
        val secondaryLevelStatusTextView = getBinding.headerPanel.valueTwo
        val secondaryLevelContainer = getBinding.headerPanel.rowTwo
        val tertiaryLevelStatusTextView = getBinding.headerPanel.valueThree
        val tertiaryLevelContainer = getBinding.headerPanel.rowThree
        val chargingSessionCountTextView = getBinding.textB
        val chargingFeesTextView = getBinding.textC
        val chargingVoltageTextView = getBinding.textD
        val chargingPowerTextView = getBinding.caption
        val chargingPriceTextView = getBinding.footnote
        val ratesInfoTextView = getBinding.headerPanel.summaryRow.detailText

        var chargingVoltage = ""
        var chargingPriceText = ""

        // Get all the EVSEs from all chargingZones
        val allEvseUnits: List<EvSes> = zone.chargingZones?.map { it.cpoLocation }
                ?.flatMap { it?.evses ?: emptyList() }
                ?.filter { it.status() != EvSes.Status.REMOVED }
                ?: emptyList()

        // Extract the connectors for every EVSE in the list
        val allConnectors: List<Pair<EvSes.Status, Connectors>> = buildList {
            // Adds one status-and-connector pair for each distinct power type of each EVSE. An
            // EVSE with two AC_1_PHASE connectors and one DC connector gives two pairs, both with
            // that EVSE's status.
            allEvseUnits.forEach { evse ->
                val status = evse.status()
                evse.connectors.distinctBy { it.powerType }.forEach { connector ->
                    add(status to connector)
                }
            }
        }

        // Start displaying the data

        // Primary status (any level)
        val connectorCount = allConnectors.size
        // The counts are pairs, not EVSEs. Three pairs with two available give the available
        // string with 2 and 3 in green; zero available turns it grey.
        val connectorCountStr = connectorCount.toString()
        val availableCount = allConnectors.count { it.first.isAvailableStatus() }
        val infoStr = getString(R.string.detail_chargers_status_available, availableCount.toString(), connectorCountStr)
        primaryStatusTextView.text = infoStr
        primaryStatusTextView.setTextColor(if (availableCount == 0) colorGrey else colorGreen)

        // Secondary level (L2)
        val levelTwoConnectors = allConnectors.filter { (_, connector) ->
            connector.powerType == "AC_3_PHASE" ||
                    connector.powerType == "AC_2_PHASE" ||
                    connector.powerType == "AC_1_PHASE" }
        // Level two covers the AC 1, 2 and 3 phase types. The row is hidden when no such pair
        // exists.
        secondaryLevelContainer.visibility = if (levelTwoConnectors.isEmpty()) View.GONE else View.VISIBLE
        val levelTwoStatusStr = levelTwoConnectors.count { it.first.isAvailableStatus() }.toString()
        val infoStrL2 = getString(R.string.detail_chargers_status_available, levelTwoStatusStr, levelTwoConnectors.size.toString())
        secondaryLevelStatusTextView.text = infoStrL2
        val availableCountL2 = levelTwoConnectors.count { it.first.isAvailableStatus() }
        secondaryLevelStatusTextView.setTextColor(if (availableCountL2 == 0) colorGrey else colorGreen)

        // Tertiary level (DC fast charging)
        val levelThreeConnectors = allConnectors.filter { (_, connector) -> connector.powerType == "DC" }
        // Level three covers only the DC type, with the same hide-when-empty rule.
        tertiaryLevelContainer.visibility = if (levelThreeConnectors.isEmpty()) View.GONE else View.VISIBLE
        val levelThreeAvailable = levelThreeConnectors.count { it.first.isAvailableStatus() }.toString()
        val levelThreeTotal = levelThreeConnectors.size.toString()
        val infoStrL3 = getString(R.string.detail_chargers_status_available, levelThreeAvailable, levelThreeTotal)
        tertiaryLevelStatusTextView.text = infoStrL3
        val availableCountL3 = levelThreeConnectors.count { it.first.isAvailableStatus() }
        tertiaryLevelStatusTextView.setTextColor(if (availableCountL3 == 0) colorGrey else colorGreen)

        // Compute the unique tariffs of the AC connectors
        val uniqueTariffs = levelTwoConnectors
                .distinctBy { it.second.tariff?.id }
                .map { item ->
                    val tariffAltText = item.second.tariff?.tariffAltText
                    tariffAltText?.formatTariffText(getBinding.root.context)
                }

        // Compute the unique tariffs of the DC connectors
        val ccsTariffs = allConnectors.filter { it.second.powerType == "DC" }
                .distinctBy { it.second.tariff?.id }
                .map { item ->
                    val tariffAltText = item.second.tariff?.tariffAltText
                    tariffAltText?.formatTariffText(getBinding.root.context)
                }

        // Display the tariffs for the AC chargers
        if (uniqueTariffs.isNotEmpty()) {
            val tariffsListStr = uniqueTariffs.joinToString()
            val tariffsStr = getString(R.string.detail_chargers_tariffs, tariffsListStr)
            val addStr = "\n"
            chargingPriceText += tariffsStr
            chargingPriceText += addStr
            chargingVoltage += getString(R.string.detail_ev_chargers_tariffs_all) + ", "
        }

        // Display the tariffs for the DC chargers
        if (ccsTariffs.isNotEmpty()) {
            val listStr = ccsTariffs.joinToString()
            val tariffsStr = getString(R.string.detail_chargers_tariffs_ccs, listStr)
            chargingPriceText += tariffsStr
            chargingVoltage += getString(R.string.detail_ev_chargers_tariffs_ccs) + ", "
        }

        ratesInfoTextView.text = chargingPriceText

        // Display the total number of chargers
        val evseCountStr = allEvseUnits.count().toString()
        chargingSessionCountTextView.text = evseCountStr

        // Display the charger types
        chargingVoltage = chargingVoltage.dropLast(2)
        chargingFeesTextView.text = chargingVoltage

        // Display the maximum charging power
        val maxConnector = allConnectors.maxByOrNull { (it.second.voltage?.toDouble() ?: 0.0) * (it.second.amperage?.toDouble() ?: 0.0) }
        val voltage = maxConnector?.second?.voltage
        val amperage = maxConnector?.second?.amperage
        val maxPowerStr = getString(R.string.detail_chargers_max_power, voltage.multiplyAndFormat(amperage))
        chargingVoltageTextView.text = maxPowerStr

        // Display the list of connectors
        val evseConnectors = buildList<Connectors> {
            // Unlike the counts above, this list keeps every connector of every non-removed EVSE,
            // duplicates included.
            allEvseUnits.forEach { addAll(it.connectors) }
        }
        val connectorsStr = formatConnectorsText(evseConnectors, context)
        chargingPowerTextView.text = connectorsStr

        chargingPriceTextView.text = chargingPriceText
    }

    /**
     * Tries the com.waze package first, then the Google Maps package with a labelled marker query,
     * then any geo handler. Nothing starts unless resolveActivity finds a handler, so
     * startActivity never gets an intent that no app can take.
     */
    private fun openMapNavigation(zone: Zone) {
        var gmmIntentUri = Uri.parse("geo:" + zone.location.lat + "," + zone.location.lng);
        val markerGmmIntentUri = Uri
                .parse("geo:0,0?q=" + zone.location.lat + "," + zone.location.lng + "(" + zone.name + ")")
        val wazeGmmIntentUri = Uri.parse("geo: " + zone.location.lat + "," + zone.location.lng)

        val mapIntent = if (isWazeInstalled()) {
            Intent(Intent.ACTION_VIEW, wazeGmmIntentUri).setPackage("com.waze")
        } else if (isGoogleMapsInstalled()) {
            Intent(Intent.ACTION_VIEW, markerGmmIntentUri).setPackage("com.google.android.apps.maps")
        } else {
            Intent(Intent.ACTION_VIEW, gmmIntentUri)
        }

        activity?.packageManager?.apply {

            if (mapIntent.resolveActivity(this) != null) {
                startActivity(mapIntent)
            }
        }
    }

    /**
     * type1 goes to the action buttons, and type2 goes to their progress views and the main
     * progress bar. The scroll view is hidden whenever type2 is VISIBLE. bindZone passes
     * (INVISIBLE, VISIBLE) while loading; the finished and failed paths pass (VISIBLE, INVISIBLE).
     */
    private fun setSectionVisibility(type1: Int, type2: Int) {
        getBinding.boxPanel.buttonOne.visibility = type1
        getBinding.boxPanel.progressOne.visibility = type2

        getBinding.boxPanel.buttonTwo.visibility = type1
        getBinding.boxPanel.progressTwo.visibility = type2

        getBinding.summaryPanel.primaryButton.visibility = type1
        getBinding.summaryPanel.primaryProgress.visibility = type2

        getBinding.scrollView.visibility = if (type2 == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        getBinding.progressBar.visibility = type2
    }

    /**
     * Error and success both show the buttons again; loading and any other status change nothing.
     * On success it binds the status, adds charger data and the charging button for ocpi_location
     * zones, and sets the info HTML with clickable links, or a no-information string. A success
     * without data shows the generic error.
     */
    private val resourceObserver = Observer<Resource<Zone>> { data ->
        when (data.status) {
            Status.ERROR -> {
                setSectionVisibility(View.VISIBLE, View.INVISIBLE)
                showGenericError()
            }
            Status.SUCCESS -> {
                setSectionVisibility(View.VISIBLE, View.INVISIBLE)

                data.data?.also { it ->
                    bindZoneStatus(it)

                    if (it.chargingZones?.any { it.type == "ocpi_location" } == true) {
                        bindChargerDetails(it)
                        bindNotificationButton(it, binding = getBinding)
                    }

                    getBinding.detailText.apply {
                        movementMethod = LinkMovementMethod.getInstance()
                        text = fromHtmlWithLinks(it.info ?: resources.getString(R.string.no_information_message))
                    }
                } ?: showGenericError()

            }
            else -> {}
        }

    }

    companion object

    /**
     * getLastBoundZoneId holds the id of the last zone bound here. Both toggles reset only when a
     * different zone id arrives, so reopening the same zone keeps the user's choices.
     */
    private val zoneObserver = Observer<Zone?> { zone ->
        val binding = getBinding
        if (zone != null) {
            val lastId = findParkingViewModel.getLastBoundZoneId()
            if (lastId == null || lastId != zone.id) {
                findParkingViewModel.setScreenShown(false)
                findParkingViewModel.setEvBadgeShown(false)
            }
            findParkingViewModel.setLastBoundZoneId(zone.id)
            // The map padding is pushed with the sheet's current geometry before the zone is
            // bound.
            findParkingViewModel.setMapBottomPadding(binding.bottomLayout.height - binding.bottomLayout.top)
            bindZone(zone, binding = binding)
            // Zones without charging zones are fetched again by id; the others by uuid with the
            // true flag. Either result goes to resourceObserver.
            if (zone.chargingZones.isNullOrEmpty()) {
                findParkingViewModel.getZoneById(id = zone.id).reObserve(this@ZoneDetailFragment, resourceObserver)
            } else {
                findParkingViewModel.getZoneByUuid(uuid = zone.uuid, true).reObserve(this@ZoneDetailFragment, resourceObserver)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment itself as owner, not the view owner, so the observer lives
        // from onCreate to onDestroy and gets values only while the fragment is started.
        findParkingViewModel.zoneSheetStateLive.observe(this, sheetStateObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DetailScreenBinding.inflate(inflater, container, false)
        return getBinding.root
    }

    override fun onDestroyView() {
        // The callback comes off before binding is cleared, so later sheet events do not reach a
        // fragment whose views are gone.
        behavior = BottomSheetBehavior.from(getBinding.bottomLayout).apply {
            removeBottomSheetCallback(bottomSheetCallback)
        }
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomSheet(view)
        // The explicit onChanged call binds the current value right away, without waiting for
        // LiveData to deliver it when the fragment starts.
        findParkingViewModel.selectedZoneLive.reObserve(this, zoneObserver)
        zoneObserver.onChanged(findParkingViewModel.selectedZoneLive.value)
        // Runs after the zone has been bound, so occupancyLevel already holds the current zone's
        // level.
        setupMapLegend(view)
    }
}
