/*
 * Holds the shared state of the find-parking screens. This covers the selected zone or map
 * feature, bottom-sheet states, location readiness, camera state, zone search results and the
 * payment status behind auto-reload. Searches run one way: callers post a SearchQuery or a zone
 * number, and the pipelines wired at construction turn each into repository LiveData through
 * switchMap. The results land in nearbyZonesLive, and nearby results also pile up in a private
 * copy that the filter methods read. Sheet and screen setters skip equal values, so repeating the
 * current state does not re-notify observers, and cards, wallets and the user reload by swapping
 * the one source their mediator listens to.
 */
package app.ui.findparking

import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.format.formatDistanceImperial
import app.format.formatDistanceMetric
import app.format.getCurrentLocale
import legend.MapLegendPoi
import app.payments.PaymentProvider
import app.search.SearchOptions
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import io.parking.core.config.AppConfig
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.isAutoReloadValid
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.utils.CoroutineContextProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.seconds
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/** One instance is shared by the find-parking screens (map, nearby zones, zone and POI sheets). */
@Singleton
class FindParkingSharedViewModel @Inject constructor(
    private val zoneRepository: ZoneRepository,
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository,
    private val preferences: AppPreferences,
    val settingsRepo: ConfigRepository,
    private val userSettingsProvider: UserSettingsProvider,
    private val userRepository: UserRepository,
    private val coroutineContextProvider: CoroutineContextProvider
) : ViewModel() {

    /**
     * Accumulated result of every nearby search so far, deduplicated by zone id; both filter
     * methods read from it, while zone-number results never enter it.
     */
    private var nearbyZonesCopy: Resource<List<Zone>>? = null
    /**
     * The selection that was current before the latest change; selectZone compares it with the
     * requested id to tell a repeat tap from a new one.
     */
    private var previousZone: Zone? = null
    private var previousFeature: Feature? = null
    private var searchText: String? = null
    private var mapReady: Boolean? = null
    private var searchLabel: String? = null
    private var lastBoundZoneId: Long? = null
    private var cameraOptionsCache: SearchOptions? = null
    private var previousSearchIndex = -1
    /**
     * Stays -1 until setMapBottomPadding is first called.
     */
    private var mapBottomPadding = -1
    private var allTypes: List<MapLegendPoi> = emptyList()
    private var filteredTypes: List<MapLegendPoi> = emptyList()
    private var nearbySearchEnabled = false
    private var mapInitialized = false
    private var evAutoReloadOn = false
    private var autoReloadOn = false
    private var hasCards = false
    private var evBadgeShown = false
    private var locationComponentOn = false
    private var autoReloadPromptShown = false
    private var screenShown = false
    private var detailsShown = false
    /**
     * Pending debounced search from trySearch; each new call cancels it.
     */
    private var searchJob: Job? = null
    /**
     * Last camera state handed in by the map; search queries take its center, trySearch its zoom,
     * and camera moves keep its pitch and bearing.
     */
    private var cameraState: CameraState? = null

    val loadingStateLive = MutableLiveData<Boolean>()
    val zoneSheetStateLive = MutableLiveData<Int>()
    val poiSheetStateLive = MutableLiveData<Int>()
    val overlappingSheetStateLive = MutableLiveData<Int>()
    val nearbySheetStateLive = MutableLiveData<Int>()
    val radiusIdLive = MutableLiveData<Int>()
    val permissionGrantedLive = MutableLiveData<Boolean>()
    val servicesEnabledLive = MutableLiveData<Boolean>()
    val locationReadyLive = MutableLiveData<Boolean>()
    private val searchStateLive = MutableLiveData<SearchType>()
    private val searchQueryLive = MutableLiveData<SearchQuery>()
    val userLocationLive = MutableLiveData<Location?>()
    val searchRadiusLive = MutableLiveData<Int?>()
    /**
     * Fed by both search pipelines and by filterZonesByNumber, whereas filteredZonesLive is
     * written only by filterZonesByIds and zonesResultLive only by setZonesResult.
     */
    val nearbyZonesLive = MediatorLiveData<Resource<List<Zone>>?>()
    val zonesResultLive = MediatorLiveData<Resource<List<Zone>>?>()
    val filteredZonesLive = MediatorLiveData<Resource<List<Zone>>?>()
    val searchModeLive = MutableLiveData(NearbyZonesFragment.SearchMode.FILTER)
    val cameraCenterLive = MutableLiveData<Point>()
    val selectedZoneLive = MutableLiveData<Zone?>()
    val selectedFeatureLive = MutableLiveData<Feature?>()
    private val zoneNumberLive = MutableLiveData<String>()
    val screenStateLive = MutableLiveData<ScreenState>()
    val evModeLive = MutableLiveData<Boolean>()
    val evOnlyLive = MutableLiveData<Boolean>()
    val walletsLive = MediatorLiveData<Resource<List<Wallet>>>()
    val cardsLive = MediatorLiveData<Resource<List<Card>>>()
    val userLive = MediatorLiveData<User>()

    /**
     * Gives -1 with no selection, so the "<= 0" checks in resetSearchMode and resetRadius read
     * both that and non-positive ids as nothing selected.
     */
    private val selectedZoneId: Long
        get() = selectedZoneLive.value?.id ?: -1

    fun checkSettingEnabled(settingCheckFunction: (enabled: Boolean) -> Unit) {
        settingCheckFunction(settingsRepo.getCurrentConfig().isFindParkingEnabled)
    }

    fun setSearchText(searchText: String?) {
        this.searchText = searchText
    }

    fun getSearchText(): String? = searchText

    fun setMapBottomPadding(max: Int) {
        this.mapBottomPadding = max
    }

    fun getMapBottomPadding(): Int = mapBottomPadding

    fun setNearbySearchEnabled(enabled: Boolean) {
        this.nearbySearchEnabled = enabled
    }

    fun getNearbySearchEnabled(): Boolean = nearbySearchEnabled

    fun setMapReady(ready: Boolean?) {
        this.mapReady = ready
    }

    fun getMapReady(): Boolean? = mapReady

    fun setEvOnly(evOnly: Boolean) {
        // LiveData notifies observers even when given an equal value, so the check keeps a
        // repeated call from re-triggering EV-only listeners.
        if (evOnlyLive.value != evOnly) {
            evOnlyLive.value = evOnly
        }
    }

    fun filterZonesByIds(zoneIds: List<Long>) {
        // Does nothing until at least one nearby search has delivered results.
        nearbyZonesCopy?.let { resource ->
            val filtered = resource.data?.filter { zone ->
                zoneIds.any { it == zone.id }
            } ?: emptyList()
            // A match of nothing (no ids given, none found, or no data) falls back to the
            // unfiltered resource rather than an empty one; e.g. ids [7] against zones 3 and 5
            // leaves zones 3 and 5 in place.
            val result = when {
                filtered.isEmpty() -> resource
                resource.data != null -> {
                    searchModeLive.value = NearbyZonesFragment.SearchMode.FILTER
                    Resource(
                        status = resource.status,
                        data = filtered,
                        message = resource.message,
                        error = resource.error
                    )
                }
                else -> null
            }
            // Only filteredZonesLive changes here; nearbyZonesLive keeps its value, unlike in
            // filterZonesByNumber.
            filteredZonesLive.value = result
        }
    }

    fun filterZonesByNumber(number: String) {
        nearbyZonesCopy?.let { resource ->
            val result = when {
                // An empty number restores the whole accumulated list and leaves the search mode
                // untouched.
                number.isEmpty() -> resource
                resource.data != null -> {
                    searchModeLive.value = NearbyZonesFragment.SearchMode.FILTER
                    // Substring match, so "12" keeps zones numbered 12, 112 and 120.
                    val filtered = resource.data.orEmpty().filter { it.number.contains(number) }
                    Resource(
                        status = resource.status,
                        data = filtered,
                        message = resource.message,
                        error = resource.error
                    )
                }
                else -> null
            }
            // Replaces nearbyZonesLive itself, so the list and selectZone see only the matching
            // zones until the next update.
            nearbyZonesLive.value = result
        }
    }

    fun getDefaultSearchText(context: Context): String {
        val defaultText = preferences.getDefaultSearchText(context)
        // A null label and an empty label both fall back to the stored default text.
        return searchLabel?.ifEmpty {
            defaultText
        } ?: defaultText
    }

    fun setFocusSearchLabel(focus: Boolean) {
        mapInitialized = focus
    }

    fun setPoiSheetState(state: Int?) {
        if (poiSheetStateLive.value != state) {
            poiSheetStateLive.value = state
        }
    }

    fun setLastBoundZoneId(time: Long?) {
        lastBoundZoneId = time
    }

    fun getLastBoundZoneId(): Long? = lastBoundZoneId

    fun updateLocationComponent(state: Boolean, component: LocationComponent) {
        when (component) {
            LocationComponent.PERMISSION -> permissionGrantedLive.value = state
            LocationComponent.SERVICES -> servicesEnabledLive.value = state
        }
        // Ready only when both components have been reported true; one not yet reported counts as
        // false.
        locationReadyLive.value = permissionGrantedLive.value == true && servicesEnabledLive.value == true
    }

    fun setFilteredTypes(types: List<MapLegendPoi>) {
        this.filteredTypes = types
    }

    fun getFilteredTypes(): List<MapLegendPoi> = filteredTypes

    fun setAllSearchTypes(types: List<MapLegendPoi>) {
        this.allTypes = types
    }

    fun getAllTypes(): List<MapLegendPoi> = allTypes

    fun setPreviousSearchIndex(index: Int) {
        this.previousSearchIndex = index
    }

    fun setNearbySheetState(state: Int) {
        if (nearbySheetStateLive.value == null || state != nearbySheetStateLive.value) {
            nearbySheetStateLive.value = state
        }
    }

    /** The nearby sheet's state: half open when shown, else collapsed to its peek (it cannot hide). */
    fun setNearbySheetVisible(visible: Boolean) = setNearbySheetState(if (visible) BottomSheetBehavior.STATE_HALF_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED)

    fun setZonesResult(zones: Resource<List<Zone>>) {
        zonesResultLive.value = zones
    }

    fun setOverlappingSheetState(state: Int) {
        if (overlappingSheetStateLive.value == null || state != overlappingSheetStateLive.value) {
            overlappingSheetStateLive.value = state
        }
    }

    fun getPreviousFeature(): Feature? = previousFeature

    fun getPreviousZone(): Zone? = previousZone

    fun getConfigResource(): LiveData<Resource<AppConfig>> = settingsRepo.loadConfig()

    fun selectFeature(feature: Feature?) {
        // A null feature clears the selection and keeps the cleared one in previousFeature.
        if (feature == null) {
            previousFeature = selectedFeatureLive.value
            selectedFeatureLive.value = null
        } else {
            if (selectedFeatureLive.value != feature) {
                previousFeature = selectedFeatureLive.value
                selectedFeatureLive.value = feature
            } else {
                // Tapping the feature that is already selected opens its sheet fully instead of
                // reselecting it.
                setPoiSheetState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
    }

    fun selectZone(zoneId: Long) {
        // Ids of zero or below clear the selection and keep the cleared zone as previousZone; the
        // sheet state is not touched.
        if (zoneId <= 0) {
            previousZone = selectedZoneLive.value
            selectedZoneLive.value = null
        } else {
            // The sheet expands fully only when the zone is both current and previous, as
            // openZoneDetails leaves it; any other tap selects the zone and opens the sheet half
            // way.
            if (selectedZoneLive.value?.id == zoneId &&
                previousZone?.id == zoneId) {
                setZoneSheetState(BottomSheetBehavior.STATE_EXPANDED)
            } else {
                previousZone = selectedZoneLive.value
                // With an empty list the selection becomes null; with entries but none of this id
                // it stays as it was; the sheet is set half expanded either way.
                nearbyZonesLive.value?.data?.let { selectZoneById(it, zoneId) }
                setZoneSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
        }
    }

    /** A listed zone's row (the nearby list's, the tapped zones'): its sheet, the zone details. */
    fun openZoneDetails(zoneId: Long) {
        // First selection; e.g. with zone 5 selected and zone 9 opened, previousZone becomes 5 and
        // zone 9 is selected.
        selectZone(zoneId)
        val searchFilterType = zoneSheetStateLive.value
        if (searchFilterType != null && searchFilterType == BottomSheetBehavior.STATE_HIDDEN) {
            setZoneSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        }
        // The repeat call makes previousZone equal the selected zone (9 in the example), so a
        // later selectZone(9) expands the sheet fully instead of reselecting.
        selectZone(zoneId)
        // The loading flag is raised before the details screen state is published, so the sheet
        // opens in its loading state.
        setLoadingStateFlag(true)
        setScreenState(ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
    }

    private fun selectZoneById(zones: List<Zone>, zoneId: Long) {
        if (zones.isEmpty()) {
            selectedZoneLive.value = null
        } else {
            for (zone in zones) {
                if (zone.id == zoneId) {
                    selectedZoneLive.value = zone
                    break
                }
            }
        }
    }

    fun setCameraOptionsCache(cameraOptions: SearchOptions?) {
        cameraOptionsCache = cameraOptions
    }

    fun getCameraOptionsCache(): SearchOptions? = cameraOptionsCache

    fun setZoneSheetState(state: Int?) {
        if (zoneSheetStateLive.value != state) {
            zoneSheetStateLive.value = state
        }
    }

    fun setLoadingStateFlag(enabled: Boolean) {
        if (loadingStateLive.value != enabled) {
            loadingStateLive.value = enabled
        }
    }

    fun setAutoReloadPromptShown(shown: Boolean) {
        autoReloadPromptShown = shown
    }

    fun getAutoReloadPromptShown(): Boolean = autoReloadPromptShown

    fun setScreenShown(shown: Boolean) {
        screenShown = shown
    }

    fun getScreenShown(): Boolean = screenShown

    fun setHasCards(cards: Boolean) {
        hasCards = cards
    }

    fun getHasCards(): Boolean = hasCards

    fun setLocationComponentOn(componentOn: Boolean) {
        locationComponentOn = componentOn
    }

    fun getLocationComponentOn(): Boolean = locationComponentOn

    /** The config's find-parking options; the map tab passes them on as the config arrives. */
    private var occupancyEnabled = false
    private var disclaimerText: String? = null
    private var reservationsEnabled = false
    private var supportUrl: String? = null
    private var filtersEnabled = false
    private var evFilterEnabled = false

    fun setOccupancyEnabled(enabled: Boolean) { occupancyEnabled = enabled }

    fun setDisclaimerText(text: String) { disclaimerText = text }

    fun setReservationsEnabled(enabled: Boolean) { reservationsEnabled = enabled }

    fun setSupportUrl(url: String) { supportUrl = url }

    fun setFiltersEnabled(enabled: Boolean) { filtersEnabled = enabled }

    fun setEvFilterEnabled(enabled: Boolean) { evFilterEnabled = enabled }

    fun setEvModeEnabled(enabled: Boolean) {
        if (evModeLive.value != enabled) {
            evModeLive.value = enabled
        }
    }

    fun setEvBadgeShown(shown: Boolean) {
        evBadgeShown = shown
    }

    fun getEvBadgeShown(): Boolean = evBadgeShown

    fun setDetailsShown(shown: Boolean) {
        detailsShown = shown
    }

    fun getDetailsShown(): Boolean = detailsShown

    fun getEvAutoReloadOn(): Boolean = evAutoReloadOn

    fun getAutoReloadOn(): Boolean = autoReloadOn

    fun setScreenState(state: ScreenState) {
        if (screenStateLive.value != state) {
            screenStateLive.value = state
        }
    }

    fun setSearchLabel(label: String?) {
        searchLabel = label
    }

    fun setRadiusId(state: Int) {
        radiusIdLive.value = state.toInt()
    }

    /**
     * Called once, from init; each switchMap drops the previous repository LiveData whenever its
     * trigger changes, so only the latest query's results reach nearbyZonesLive.
     */
    private fun setupSearchPipelines() {
        val zoneNumberSource = zoneNumberLive.switchMap { number ->
            number?.let { zoneRepository.getZoneByNumber(it, null, true) }
        }

        // Zone-number results replace the list outright and set the mode to SEARCH; since they
        // skip nearbyZonesCopy, later filters still work on the last nearby results.
        nearbyZonesLive.addSource(zoneNumberSource) { resource ->
            searchModeLive.value = NearbyZonesFragment.SearchMode.SEARCH
            nearbyZonesLive.value = resource
        }

        val nearbySource = searchQueryLive.switchMap { q ->
            zoneRepository.getNearbyZones(
                q.searchLocation, q.userLocation, q.searchRadius,
                enableCache = nearbySearchEnabled,
                typeToSearch = q.type.type
            )
        }

        nearbyZonesLive.addSource(nearbySource) { resource ->
            val oldList = nearbyZonesCopy?.data?.toMutableList() ?: mutableListOf()
            val addList = resource.data?.toMutableList() ?: mutableListOf()
            oldList.addAll(addList)

            searchModeLive.value = NearbyZonesFragment.SearchMode.FILTER
            // distinctBy keeps first occurrences, so a zone already in the copy keeps its older
            // data when a new search returns it; e.g. old [1, 2] plus new [2, 3] gives [1, 2, 3]
            // with zone 2 from the old list.
            val distinct = oldList.distinctBy { it.id }
            // Status, message and error come from the newest resource and the data from the merged
            // list, so a result without data still republishes the accumulated zones.
            nearbyZonesLive.value = resource.copy(data = distinct)
            nearbyZonesCopy = resource.copy(data = distinct)
        }
    }
    /** Builds a SearchQuery around the camera center, falling back to the given location. */
    private fun buildSearchQuery(location: Location): SearchQuery {
        // The camera center is preferred; the given location is used only while no camera state
        // has been set, and it stays the query's user location in both cases.
        val searchLocation = createLocation(
            cameraState?.center?.latitude() ?: location.latitude,
            cameraState?.center?.longitude() ?: location.longitude
        )
        // The EV type is used only when evOnly is true; a null or false value searches parking and
        // EV together.
        return SearchQuery(
            searchLocation = searchLocation,
            userLocation = location,
            searchRadius = searchRadiusLive.value,
            type = if (evOnlyLive.value == true) SearchType.EV else SearchType.PARKING_AND_EV
        )
    }

    /** Builds a SearchQuery centered on the given point. */
    private fun buildSearchQueryForPoint(point: com.mapbox.geojson.Point): SearchQuery {
        val radius = searchRadiusLive.value

        // The point serves as both the search center and the user location of the query.
        val userLocation = createLocation(point.latitude(),point.longitude())

        return SearchQuery(
            searchLocation = userLocation,
            userLocation = userLocation,
            searchRadius = radius,
            type = if (evOnlyLive.value == true) SearchType.EV else SearchType.PARKING_AND_EV
        )
    }

    /** Zoom level at which the search radius fits, using a per-latitude-band threshold. */
    private fun calculateZoomLevel(latitude: Double, searchRadiusKm: Double): Double {
        // Turns the radius into the value compared with the band thresholds; e.g. 1 km gives 1 × 2
        // × 5280 / 724.08 ≈ 14.58.
        val searchRadiusTiles = searchRadiusKm * 2 * 5280 / sqrt(2.0.pow(19))

        val absLatitude = abs(latitude)
        // Bands are picked by absolute latitude, so north and south share thresholds, and 80
        // degrees or more uses the last one.
        val latitudeThreshold = when {
            absLatitude >= 0.0 && absLatitude < 20.0 -> 256796.210
            absLatitude >= 20.0 && absLatitude < 40.0 -> 241309.500
            absLatitude >= 40.0 && absLatitude < 60.0 -> 196717.310
            absLatitude >= 60.0 && absLatitude < 80.0 -> 128398.100
            else -> 44592.190
        }

        // A radius beyond the band's threshold maps straight to zoom 0.
        if (searchRadiusTiles > latitudeThreshold) return 0.0

        // Finds the first whole zoom z with threshold/2^(z+1) ≤ value ≤ threshold/2^z; for 14.58
        // at latitude 45 (threshold 196717.31), z is 13, since 196717.31/8192 ≈ 24.01 and /16384 ≈
        // 12.01.
        var zoomLevel = 0.0
        while (zoomLevel < 25) {
            val minZoomIndex = latitudeThreshold / 2.0.pow(zoomLevel)
            val maxZoomIndex = latitudeThreshold / 2.0.pow(zoomLevel + 1)
            if (maxZoomIndex <= searchRadiusTiles && searchRadiusTiles <= minZoomIndex) {
                return when {
                    zoomLevel <= 0.0 -> 0.0
                    zoomLevel >= 25.0 -> 25.0
                    else -> zoomLevel
                }
            }
            zoomLevel += 1
        }
        // Reached when the value lies below threshold/2^25, a zero radius included, which yields a
        // fixed zoom of 12.
        return 12.0
    }

    private fun withZoomForDistance(lat: Double, block: (Double) -> Unit) {
        // The radius comes from the current config at call time.
        val z = calculateZoomLevel(lat, settingsRepo.getCurrentConfig().searchRadiusKm)
        block(z)
    }

    /**
     * The LiveData each mediator currently listens to; a reload detaches it before attaching the
     * new one, so each mediator has one repository source at a time.
     */
    private var cardsSource: LiveData<*>? = null
    private var walletsSource: LiveData<*>? = null
    private var userSource: LiveData<*>? = null

    private fun loadCards() {
        val cardsResource = cardRepository.getAll()
        cardsSource?.let { cardsLive.removeSource(it) }
        cardsSource = cardsResource
        cardsLive.addSource(cardsResource) { resource ->
            setHasCards(!resource.data.isNullOrEmpty())
            cardsLive.value = resource
        }
    }

    private fun loadWallets() {
        val walletsResource = walletRepository.getWallets(refresh = false)
        walletsSource?.let { walletsLive.removeSource(it) }
        walletsSource = walletsResource
        walletsLive.addSource(walletsResource) { resource ->
            var hasWallet = false
            // With wallets, the flag is true only when there is at least one wallet and each one
            // passes isAutoReloadValid and has neither an expired reload nor an expired card; the
            // first failing wallet ends the scan, and null data or an empty list gives false.
            resource.data?.let { list ->
                hasWallet = list.isNotEmpty()
                if (hasWallet) {
                    for (wallet in list.asSequence()) {
                        if (!wallet.isAutoReloadValid()) {
                            hasWallet = false
                            break
                        } else if (wallet.reload?.isExpired() == true) {
                            hasWallet = false
                            break
                        } else if (wallet.card?.isExpired() == true) {
                            hasWallet = false
                            break
                        }
                    }
                }
            }
            // Both load paths write the same hasCards flag, so whichever of loadCards and
            // loadWallets last delivered decides it.
            setHasCards(hasWallet)
            walletsLive.value = resource
        }
    }

    fun refreshAutoReload() {
        // Does nothing unless setNearbySearchEnabled(true) was called before.
        if (!nearbySearchEnabled) return
        loadUser()
        val provider = settingsRepo.getCurrentConfig().featureFlags.gatedFundingOptionType
        // Loads either wallets or cards, never both, chosen by the config's gated funding option
        // type.
        if (PaymentProvider.usesWallet(provider)) {
            loadWallets()
        } else {
            loadCards()
        }
        // Each flag is on only when its setting is both enabled and acknowledged; these are read
        // at once, while the loads above report later.
        evAutoReloadOn = userSettingsProvider.getEvAutoReloadEnabled()
                && userSettingsProvider.getEvAutoReloadAcknowledgement()
        autoReloadOn = userSettingsProvider.getAutoReloadEnabled()
                && userSettingsProvider.getAutoReloadAcknowledgement()
    }

    fun loadUser() {
        val restClient = userRepository.load(false)
        userSource?.let { userLive.removeSource(it) }
        userSource = restClient
        userLive.addSource(restClient) { resource ->
            if (resource != null && resource.status == Status.SUCCESS) {
                userLive.value = resource.data
            }
        }
    }

    fun formatDistance(context: Context, distance: Float): String =
        if (getCurrentLocale(context).country == Locale.US.country) {
            distance.formatDistanceImperial()
        } else {
            distance.formatDistanceMetric()
        }

    fun createLocation(latitude: Double, longitude: Double): Location =
        Location("").apply {
            this.latitude = latitude
            this.longitude = longitude
        }

    fun refreshLocation() {
        // Reassigning the current value re-notifies observers with the same location, so work
        // bound to it runs again.
        userLocationLive.value = userLocationLive.value
    }

    fun getCameraState(): CameraState? = cameraState

    fun setCameraState(cameraState: CameraState) {
        this.cameraState = cameraState
    }

    fun postSearchQuery(location: Location) {
        // Posting a query starts the nearby pipeline wired in setupSearchPipelines; nothing is
        // fetched before a query arrives.
        searchQueryLive.value = buildSearchQuery(location)
    }

    fun postSearchQueryForPoint(point: com.mapbox.geojson.Point) {
        searchQueryLive.value = buildSearchQueryForPoint(point)
    }

    fun postZoneNumber(zoneNumber: String) {
        // Starts the zone-number pipeline, whose results replace the nearby list.
        zoneNumberLive.value = zoneNumber
    }

    data class SearchQuery(
        val searchLocation: Location,
        val userLocation: Location,
        val searchRadius: Int?,
        val type: SearchType
    )

    enum class SearchType(val type: String) {
        /**
         * Each type's string is what the nearby pipeline passes as typeToSearch.
         */
        EV("ev"),
        PARKING("parking"),
        PARKING_AND_EV("parking,ev")
    }

    fun computeCameraAnimation(point: Point, position: CameraState): Pair<CameraOptions, Long> {
        // The cosine and circumference factors cancel, leaving log2(50 / (2^zoom × 512)), which
        // equals log2(50) − zoom − 9; its absolute value, scaled below, becomes the target zoom.
        val meterPerPixel =
            log2(
                cos(point.latitude()) * 40075016.686 /
                        2.0.pow(position.zoom) / 512.0 *
                        50.0 / (cos(point.latitude()) * 40075016.686)
            )
        // E.g. at current zoom 10: log2 50 ≈ 5.64, |5.64 − 19| ≈ 13.36, and × 0.975 ≈ 13.02.
        val zoom = abs(meterPerPixel) * 0.975
        // Adds 1250 ms per zoom level gained, with a 2000 ms floor for small or negative
        // differences; in the example, (13.02 − 10) × 1250 ≈ 3777 ms.
        val animationDuration = ((zoom - position.zoom) * 1250).toLong()
            .let { if (it < 2000) 2000 else it }

        // Only center and zoom change; bearing and pitch are kept from the given camera state.
        return Pair(
            CameraOptions.Builder()
                .center(point)
                .zoom(zoom)
                .bearing(position.bearing)
                .pitch(position.pitch)
                .build(),
            animationDuration
        )
    }

    /** If the user's last known location is known, move the camera to it (with auto-zoom by latitude). */
    fun moveMapToUser(mapboxMap: MapboxMap, zoom: Double?) {
        // Leaves the camera alone while no user location is known.
        val loc = userLocationLive.value ?: return
        val point = com.mapbox.geojson.Point.fromLngLat(loc.longitude, loc.latitude)
        withZoomForDistance(point.latitude()) {
            // A zoom passed in overrides the one computed from the latitude and the configured
            // radius.
            mapboxMap.setCamera(buildCameraOptions(point, zoom ?: it))
        }
    }

    fun trySearch(location: Location) {
        // Debounce: each call cancels the pending search, so a search fires only after 300 ms pass
        // without another call.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(coroutineContextProvider.main) {
            delay(0.3.seconds)
            // Without a camera state the zoom counts as 0.0, which still passes when the config
            // sets no minimum, since the fallback is -1.
            val zoom = cameraState?.zoom ?: 0.0
            if (zoom > (settingsRepo.getCurrentConfig().featureFlags.minAutoRefreshZoomLevel ?: -1)) {
                postSearchQuery(location)
            }
        }
    }

    /**
     * Pitch defaults to 10 and bearing to 0 while no camera state has been set.
     */
    private fun buildCameraOptions(point: Point, zoom: Double): CameraOptions =
        CameraOptions.Builder()
            .center(point)
            .zoom(zoom)
            .pitch(cameraState?.pitch ?: 10.0)
            .bearing(cameraState?.bearing ?: 0.0)
            .build()

    fun getZoneById(id: Long) = zoneRepository.getZoneById(id)

    fun getZoneByUuid(uuid: String, isApp: Boolean?) = zoneRepository.getZoneByUuid(uuid, isApp)

    fun resetSearchMode() {
        // Collapses the nearby sheet only when no zone is selected; with a selection the sheet
        // stays as it is.
        if (selectedZoneId <= 0) setNearbySheetState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    fun resetRadius() {
        if (selectedZoneId <= 0) setOverlappingSheetState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    /** The map's static places (POIs) source, built from the config's POI data. */
    private var staticPois: GeoJsonSource? = null

    val staticPoiSource: GeoJsonSource? get() = staticPois

    fun setStaticPoiSource(source: GeoJsonSource) {
        staticPois = source
    }

    fun isEvChargingEnabled(): Boolean = settingsRepo.getCurrentConfig().featureFlags.evChargingEnabled

    /** After the user pans the map, the selection's highlight goes unless a zone or place is still selected. */
    fun onMapMoveEnded(clearSelection: () -> Unit) {
        // The callback runs only when neither a zone nor a feature is selected.
        if (selectedZoneLive.value == null && selectedFeatureLive.value == null) clearSelection()
    }

    companion object {}

    init {
        // Init runs after every property initializer above it, so the LiveData the pipelines
        // attach to already exist; it uses the main context because MediatorLiveData.addSource
        // must be called on the main thread.
        viewModelScope.launch(coroutineContextProvider.main) { setupSearchPipelines() }
    }

    enum class LocationComponent {
        PERMISSION, SERVICES
    }

    enum class ScreenState {
        NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED,
        SHOW_NEARBY_ZONES_BOTTOM_SHEET,
        SHOW_ZONE_DETAILS_BOTTOM_SHEET,
        SHOW_POI_DETAILS_BOTTOM_SHEET,
        SHOW_OVERLAPPING_BOTTOM_SHEET
    }
}
