/*
 * Runs the find-parking map screen. It builds a Mapbox map view in code and keeps its zone,
 * EV-charging and POI GeoJSON sources in step with FindParkingSharedViewModel, and it swaps bottom
 * sheets as the view model's screen state changes. onCreate subscribes to the view model's
 * LiveData, and onViewCreated starts config observation and then creates the map. A successful
 * config with a style URL loads that style, and the load callback fills sources and layers through
 * refreshMapZones and onStyleReady. Map gestures feed camera state, search radius, search targets
 * and tapped features back to the view model, whose selected zone, feature and center point in
 * turn drive camera moves and the highlight sources.
 */
package app.ui.findparking

import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import ui.base.BaseController
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.common.MapboxOptions
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ConstrainMode
import com.mapbox.maps.GlyphsRasterizationMode
import com.mapbox.maps.GlyphsRasterizationOptions
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.Style
import com.mapbox.maps.TileStoreUsageMode
import com.mapbox.maps.applyDefaultParams
import com.mapbox.maps.dsl.cameraOptions
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.generated.symbolLayer
import com.mapbox.maps.extension.style.layers.getLayerAs
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.mapsOptions
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.Plugin
import com.mapbox.maps.plugin.animation.MapAnimationOptions.Companion.mapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.toCameraOptions
import app.binding.FragmentFindParkingBinding
import dialogs.showGpsDialog
import extensions.getColorCompat
import geo.distanceInKm
import io.parking.core.config.AppConfig
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.getDistinct
import io.parking.core.data.reObserve
import io.parking.core.data.toGeoJsonItem
import io.parking.core.data.user.User
import io.parking.core.data.zone.Zone
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.scenes.pager.notifications.NotificationType
import mapview.FindParkingMapView
import navigation.MainNavigationEventHandler
import events.NotificationObserverData
import app.display.QuoteSessionViewModel
import permissions.LocationPermissions
import javax.inject.Inject

/**
 * The injected members must be set before onCreate runs, because onCreate builds its helpers and
 * subscriptions from findParkingViewModel straight away and lateinit access before assignment
 * throws.
 */
class FindParkingFragment : BaseController() {

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler
    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel
    @Inject
    lateinit var confirmPaymentSharedViewModel: QuoteSessionViewModel

    /**
     * Found inside the bottom sheet's view once the
     * NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED state arrives; until then it is null and
     * every locationFab?. call does nothing.
     */
    private var locationFab: FloatingActionButton? = null
    /**
     * Starts true, turns false as soon as the user begins dragging the map, and is set true again
     * on the first style setup when location is ready.
     */
    private var followLocation = true
    /**
     * One animator is shared by every layer pulse; each addSelectedZoneLayerAnimation call
     * reconfigures and restarts this same instance.
     */
    private val pulseAnimator = ValueAnimator()
    override val controllerName: String = "screen_view_find_parking"

    /**
     * Null until initMap creates the FindParkingMapView and adds it to mapContainer, so the
     * map-dependent handlers skip their work before that.
     */
    private var mapView: MapView? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var featureSelectionHandler: FeatureSelectionHandler
    private lateinit var poiMapDelegate: PoiMapDelegate
    /**
     * Assigned in onCreateView; onPause and onResume read it, so they rely on the view having been
     * created first.
     */
    private lateinit var fpBinding: FragmentFindParkingBinding
    /**
     * Set by showBottomSheetManager; onStateChanged looks up the action button, FAB, info card and
     * mode buttons inside this fragment's view.
     */
    private var bottomSheetFragment: BottomSheetManagerFragment? = null
    /**
     * These views belong to the bottom sheet fragment's layout and stay null until the loaded
     * state is handled, so their setters are written to tolerate null.
     */
    private var actionButton: Button? = null
    private var primaryButton: MaterialButton? = null
    private var secondaryButton: MaterialButton? = null
    private var infoCard: MaterialCardView? = null

    /**
     * Observers are kept as fields so the same instance per stream is handed to reObserve on every
     * call.
     */
    private val zoneObserver = Observer<Zone?> { onZoneSelected(it) }
    private val featureObserver = Observer<Feature?> { onFeatureSelected(it) }
    private val pointObserver = Observer<Point> { onCenterPointTapped(it) }
    private val actionButtonVisibilityObserver = Observer<Boolean> { setActionButtonVisible(it) }
    private val fabStateObserver = Observer<Boolean> { updateFabState(it) }
    /**
     * A null resource is dropped here, so onZonesResourceChanged only ever receives a non-null
     * Resource.
     */
    private val zonesObserver = Observer<Resource<List<Zone>>?> { it?.let { resource -> onZonesResourceChanged(resource) } }
    private val stateObserver = Observer<FindParkingSharedViewModel.ScreenState> { onStateChanged(it) }
    private val configObserver = Observer<Resource<AppConfig>> { onConfigLoaded(it) }

    /**
     * Registered while the fragment is constructed, because the Activity Result API requires
     * registration before the fragment reaches the created state; results go to
     * onPermissionsResult.
     */
    private var locationPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(it) }

    /**
     * False until onStyleReady has added images, sources and layers to the current style;
     * onConfigLoaded resets it before loading a new style so the setup runs again on the fresh
     * style.
     */
    private var styleLoaded = false

    /**
     * Guards the notification subscription so it is added on the first onResume only; calling
     * observe on each resume would stack one more observer every time.
     */
    private var notificationObserved = false

    companion object {}

    /**
     * Every subscription uses the fragment itself as lifecycle owner, so they survive view
     * recreation; the selection helpers are built first because the map click handlers added later
     * in subscribeMapEvents hand features to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        featureSelectionHandler = FeatureSelectionHandler(findParkingViewModel)
        poiMapDelegate = PoiMapDelegate(findParkingViewModel)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity as Activity)

        // A new nearby-zones result refreshes the map sources through onZonesResourceChanged.
        this.findParkingViewModel.nearbyZonesLive
            .reObserve(this, this.zonesObserver)

        // Wallets, cards and user are observed with handlers that do nothing; the subscription
        // just keeps these streams observed while the fragment is started.
        this.findParkingViewModel.walletsLive
            .reObserve(this) { ignoreResource(it) }

        this.findParkingViewModel.cardsLive
            .reObserve(this) { ignoreResourceUpdate(it) }

        this.findParkingViewModel.userLive
            .reObserve(this) { ignoreUser(it) }

        // Selected zone and selected feature going back to null clear the highlight sources on the
        // map.
        this.findParkingViewModel.selectedZoneLive
            .reObserve(this, this.zoneObserver)

        this.findParkingViewModel.selectedFeatureLive
            .reObserve(this, this.featureObserver)

        // A center point from the view model moves the camera there and highlights the zone under
        // it.
        this.findParkingViewModel.cameraCenterLive
            .reObserve(this, this.pointObserver)

        this.findParkingViewModel.screenStateLive
            .reObserve(this, this.stateObserver)

        this.findParkingViewModel.loadingStateLive
            .reObserve(this, this.actionButtonVisibilityObserver)

        this.findParkingViewModel.locationReadyLive
            .reObserve(this, this.fabStateObserver)

        this.findParkingViewModel.evModeLive
            .reObserve(this) { onButtonStateChanged(it) }

        // hasLocationPermission also pushes the permission and GPS flags to the view model; when
        // both are ready, the last known location is posted asynchronously, and a null result is
        // ignored later by onLocationUpdate.
        if (hasLocationPermission()) {
            fusedLocationClient.lastLocation.addOnSuccessListener {
                this.findParkingViewModel.userLocationLive
                    .postValue(it)
            }
        }
        // This observer removes itself after the first non-null location (see onLocationUpdate),
        // so the map is moved to the user once per subscription.
        this.findParkingViewModel.userLocationLive.reObserve(this) { onLocationUpdate(it) }
    }

    /**
     * The root starts hidden; onResume shows it and onPause hides it again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fpBinding = FragmentFindParkingBinding.inflate(inflater, container, false)
        setRootVisible(fpBinding, false)
        return fpBinding.root
    }

    override fun onPause() {
        super.onPause()
        setRootVisible(fpBinding, false)
    }

    /**
     * hasLocationPermission is called here for its side effect of refreshing the permission and
     * GPS flags; its return value is not used.
     */
    override fun onResume() {
        super.onResume()
        hasLocationPermission()
        this.findParkingViewModel.refreshAutoReload()

        // Subscribed on every resume; onActiveSessionIdChanged removes the observer on its first
        // delivery and navigates only when the id is non-null.
        this.confirmPaymentSharedViewModel
            .activeSessionId
            .reObserve(this) { onActiveSessionIdChanged(it) }

        if (!notificationObserved) {
            notificationObserved = true
            NotificationObserverData.data
                .getDistinct()
                .observe(this) {
                    // A SESSION_STARTED notification is consumed by posting null back to the
                    // shared data, so the same event does not navigate again, and then the pager
                    // opens the active session page.
                    if (it?.third == NotificationType.SESSION_STARTED) {
                        NotificationObserverData.data
                            .postValue(null)
                        (activity as PagerActivity).navigateTo(PagerActivity.Page.ACTIVE_SESSION)
                    }
                }
        }

        setRootVisible(fpBinding, true)
    }

    /**
     * Returns false without touching the view model when no context is attached; otherwise it
     * reports permission and GPS provider state separately and reads the combined readiness back
     * from locationReadyLive.
     */
    private fun hasLocationPermission(): Boolean {
        val context = context ?: return false
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        this.findParkingViewModel.updateLocationComponent(
            LocationPermissions.isGranted(context),
            FindParkingSharedViewModel.LocationComponent.PERMISSION
        )
        this.findParkingViewModel.updateLocationComponent(
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            FindParkingSharedViewModel.LocationComponent.SERVICES
        )
        return this.findParkingViewModel.locationReadyLive.value == true
    }

    /**
     * The title is a formatted string with the app name inserted; the toolbar is bound only when a
     * context was available to format it.
     */
    private fun setupToolbarTitle() {
        val toolbar = fpBinding.toolbarLayout.toolbar
        val appName = getString(2131951675)
        val title = context?.resources?.getString(2131952920, appName)
        fpBinding.toolbarLayout.toolbarTitle.text = title
        if (title != null) {
            bindToolBar(toolbar, false, title, true)
        }
    }

    /**
     * Config observation starts before the map exists; onConfigLoaded checks mapView for null, so
     * a config delivered before initMap skips the style load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.findParkingViewModel.getConfigResource().reObserve(this, this.configObserver)
        setupToolbarTitle()
        initMap()
    }

    /**
     * The clicked menu item logs an analytics event and opens the active session page; any other
     * item falls through to the default options handling.
     */
    override fun clearMenu(toolbarLayout: MaterialToolbar) {
        super.clearMenu(toolbarLayout)

        toolbarLayout.inflateMenu(2131689477)
        toolbarLayout.menu.findItem(2131361849).icon?.setTint(ContextCompat.getColor(activity as Context, 2131099707))

        toolbarLayout.setOnMenuItemClickListener {
            when (it.itemId) {
                2131361849 -> {
                    analytics.logEvent("find_parking_parking_session_icon")

                    (activity as PagerActivity).navigateTo(PagerActivity.Page.ACTIVE_SESSION)
                    true
                }
                else -> super.onOptionsItemSelected(it)
            }
        }
    }

    /**
     * Nothing is created when no context is attached, which leaves mapView null.
     */
    private fun initMap() {
        val context = context ?: return
        // Height-only constraint, with ideographic glyphs rasterized locally in a sans-serif font.
        val mapOptions = MapOptions.Builder()
            .applyDefaultParams(context)
            .constrainMode(ConstrainMode.HEIGHT_ONLY)
            .glyphsRasterizationOptions(
                GlyphsRasterizationOptions.Builder()
                    .rasterizationMode(GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY)
                    .fontFamily("sans-serif")
                    .build()
            )
            .build()
        val plugins = listOf(
            Plugin.Mapbox("MAPBOX_CAMERA_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_GESTURES_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_COMPASS_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_ANNOTATION_PLUGIN_ID"),
            Plugin.Mapbox("MAPBOX_LIFECYCLE_PLUGIN_ID")
        )
        // The access token and tile-store mode are global Mapbox settings and are written before
        // the MapView is created so the new view picks them up.
        val accessToken = getString(2131952735)
        MapboxOptions.accessToken = accessToken
        MapboxOptions.mapsOptions.tileStoreUsageMode = TileStoreUsageMode.DISABLED

        // Fixed starting camera at zoom 12 and bearing 34.33, used until a user location, config
        // map center or saved camera state moves it.
        val cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(-98.5795, 39.8283))
            .zoom(12.0)
            .bearing(34.33)
            .build()
        val initOptions = MapInitOptions(context, mapOptions, plugins, cameraOptions, true)
        mapView = FindParkingMapView(context, initOptions)
        fpBinding.mapContainer.addView(mapView)

        // Centers on the user at once if location is already ready, disables rotate gestures and
        // the compass, then attaches the listeners.
        mapView?.mapboxMap?.let {
            if (this.findParkingViewModel.locationReadyLive.value == true) {
                centerOnUserLocation(mapView!!)
            }

            val gesturesPlugin = mapView?.gestures
            gesturesPlugin?.rotateEnabled = false
            val ornamentPlugin = mapView?.let { view -> view.compass }
            ornamentPlugin?.enabled = false
            subscribeMapEvents(it)
        }
    }

    /**
     * On every idle the camera state is stored and the search radius is set to half of the visible
     * bounds' diagonal: a distanceInKm result of 3.2 becomes 3200 and then a radius of 1600.
     */
    private fun subscribeMapEvents(map: MapboxMap) {
        map.subscribeMapIdle {
            this.findParkingViewModel.setCameraState(map.cameraState)
            val bounds = map.coordinateBoundsForCamera(map.cameraState.toCameraOptions())
            val distance = distanceInKm(bounds.northeast, bounds.southwest) * 1000
            this.findParkingViewModel.searchRadiusLive
                .postValue((distance / 2).toInt())
        }
        // The start of a drag stops location following, resets search mode and radius, and swaps
        // the FAB icon to its not-following image.
        map.addOnMoveListener(object : OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                followLocation = false
                this@FindParkingFragment.findParkingViewModel.resetSearchMode()
                this@FindParkingFragment.findParkingViewModel.resetRadius()
                locationFab?.setImageDrawable(ContextCompat.getDrawable(activity as Context, 2131231323))
            }

            // Returning false leaves the gestures plugin's own panning in effect.
            override fun onMove(detector: MoveGestureDetector) = false

            // clearSelectedSources is passed as a callback; whether and when it runs is decided by
            // the view model.
            override fun onMoveEnd(detector: MoveGestureDetector) {
                this@FindParkingFragment.findParkingViewModel.onMapMoveEnded { clearSelectedSources(map) }
            }
        })
        // Fires on every camera change, so trySearch receives the new center many times during one
        // pan; the Location object is only a carrier for the latitude and longitude.
        map.subscribeCameraChanged {
            // Only follow the camera center while the nearby sheet is hidden, collapsed or not yet set
            val state = this.findParkingViewModel.nearbySheetStateLive.value
            if (state == BottomSheetBehavior.STATE_HIDDEN || state == BottomSheetBehavior.STATE_COLLAPSED || this.findParkingViewModel.nearbySheetStateLive.value == null) {
                val target = Location(LocationManager.GPS_PROVIDER)
                target.latitude = map.cameraState.center.latitude()
                target.longitude = map.cameraState.center.longitude()
                this.findParkingViewModel.trySearch(target)
            }
        }

        // Tap handling is two-stage: first the individual zone, EV, highlight and POI layers are
        // queried, and only if nothing is hit there, the nine cluster layers.
        map.addOnMapClickListener { point ->
            val screenPoint = map.pixelForCoordinate(point)
            map.queryRenderedFeatures(
                RenderedQueryGeometry(screenPoint),
                RenderedQueryOptions(
                    listOf(
                        "zoneLayerId",
                        "evChargingZoneLayerId",
                        "selectedZoneLayer",
                        "selectedEvChargingZoneLayerId",
                        "poiLayerId"
                    ),
                    null
                )
            ) features@{ expected ->
                val queriedFeature = expected.value?.firstOrNull()
                // The topmost hit goes to both the selection handler and the POI delegate, and the
                // cluster query is skipped.
                if (queriedFeature != null) {
                    featureSelectionHandler.onFeaturesFound(listOf(queriedFeature.queriedFeature.feature))
                    poiMapDelegate.onFeatureClicked(queriedFeature.queriedFeature)
                    return@features
                }
                // Nothing on the zone layers: look for a cluster under the tap
                map.queryRenderedFeatures(
                    RenderedQueryGeometry(screenPoint),
                    RenderedQueryOptions(
                        listOf(
                            "cluster-zone-0", "cluster-zone-1", "cluster-zone-2",
                            "cluster-ev-0", "cluster-ev-1", "cluster-ev-2",
                            "cluster-poi-0", "cluster-poi-1", "cluster-poi-2"
                        ),
                        null
                    )
                ) clusters@{ clusterExpected ->
                    val cluster = clusterExpected.value?.firstOrNull() ?: return@clusters
                    // Above zoom 18 a cluster is not zoomed into; up to 100 of its leaves are
                    // fetched and handed to both handlers as if they were tapped individually.
                    if (map.cameraState.zoom > 18.0) {
                        map.getGeoJsonClusterLeaves(
                            cluster.queriedFeature.source,
                            cluster.queriedFeature.feature,
                            100L
                        ) { leaves ->
                            featureSelectionHandler.onFeaturesFound(leaves.value?.featureCollection)
                            poiMapDelegate.onClusterLeaves(leaves.value?.featureCollection)
                        }
                        return@clusters
                    }
                    // Below that zoom the view model picks a target camera and duration from the
                    // tap point and current camera, and the map eases there.
                    val (nearestFeature, animationDuration) =
                        findParkingViewModel.computeCameraAnimation(point, map.cameraState)
                    val cameraOptions = cameraOptions {
                        center(nearestFeature.center)
                        zoom(nearestFeature.zoom)
                        bearing(nearestFeature.bearing)
                        pitch(nearestFeature.pitch)
                    }
                    map.easeTo(cameraOptions, mapAnimationOptions { duration(animationDuration) })
                }
            }
            // Returning true marks the click as consumed for the map's click listeners.
            true
        }
    }

    /**
     * The camera center is moved south of the target by calculateCameraOffset so the point ends up
     * above the bottom sheet, not hidden behind it.
     */
    private fun moveCameraToPoint(position: Point, map: MapboxMap) {
        val offset = Point.fromLngLat(
            position.longitude(),
            position.latitude() - calculateCameraOffset(map)
        )
        val cameraOptions = cameraOptions { center(offset) }
        val animationOptions = mapAnimationOptions {
            duration(1000L)
        }
        map.easeTo(cameraOptions, animationOptions)

        // The zone under the target decides which highlight layer pulses: a hit from the zones
        // source pulses selectedZoneLayer, a hit from the EV source pulses the EV highlight layer,
        // and any other source or no hit pulses nothing.
        map.queryRenderedFeatures(
            RenderedQueryGeometry(map.pixelForCoordinate(position)),
            RenderedQueryOptions(listOf("zoneLayerId", "evChargingZoneLayerId"), null)
        ) { expected ->
            when (expected.value?.firstOrNull()?.queriedFeature?.source) {
                "zones" -> {
                    map.style
                        ?.getLayerAs<SymbolLayer>("selectedZoneLayer")
                        ?.let {
                            addSelectedZoneLayerAnimation(it, position, map)
                        }
                }
                "evChargingZoneZones" -> {
                    map.style
                        ?.getLayerAs<SymbolLayer>("selectedEvChargingZoneLayerId")
                        ?.let {
                            this.addSelectedZoneLayerAnimation(it, position, map)
                        }
                }
            }
        }
    }

    /**
     * Animates the layer's icon size from 0.01 to 0.08 over one second with a bounce; errors while
     * setting the size are swallowed. When a map and position are given, the end of the animation
     * copies the feature under that position into a highlight source; the setup calls from the
     * add*Layer methods pass neither, so they only pulse.
     */
    private fun addSelectedZoneLayerAnimation(
        selectedZoneLayer: SymbolLayer,
        position: Point? = null,
        map: MapboxMap? = null
    ) {
        pulseAnimator.setObjectValues(0.01f, 0.08f)
        pulseAnimator.duration = 1000
        pulseAnimator.interpolator = BounceInterpolator()
        pulseAnimator.addUpdateListener {
            try {
                selectedZoneLayer.iconSize((it.animatedValue as Float).toDouble())
            } catch (e: Exception) {
            }
        }
        pulseAnimator.start()
        // Removing the previous calls' listeners before adding this one leaves only the current
        // call's end handler to fire.
        pulseAnimator.removeAllListeners()
        pulseAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // Each call adds another update listener to the shared animator, so they are
                // cleared at the end; otherwise a later pulse would also resize earlier layers.
                pulseAnimator.removeAllUpdateListeners()
                map?.let { mapboxMap ->
                    position?.let { point ->
                        queryFeaturesAtPoint(mapboxMap, point)
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
    }

    /**
     * In EV-only mode the zone and EV layers are queried, otherwise the zone and POI layers; a top
     * hit from a source other than the two zone sources, such as a POI, fills neither highlight
     * source.
     */
    private fun queryFeaturesAtPoint(map: MapboxMap, point: Point) {
        val screenPoint = map.pixelForCoordinate(point)
        val layerIds = if (findParkingViewModel.evOnlyLive.value == true) {
            listOf("zoneLayerId", "evChargingZoneLayerId")
        } else {
            listOf("zoneLayerId", "poiLayerId")
        }
        map.queryRenderedFeatures(
            RenderedQueryGeometry(screenPoint),
            RenderedQueryOptions(layerIds, null)
        ) { expected ->
            val feature = expected.value?.firstOrNull() ?: return@queryRenderedFeatures
            if (feature.queriedFeature.source == "evChargingZoneZones") {
                map.style
                    ?.getSourceAs<GeoJsonSource>("selectedEvChargingZoneSource")
                    ?.feature(feature.queriedFeature.feature)
            }
            if (feature.queriedFeature.source == "zones") {
                map.style
                    ?.getSourceAs<GeoJsonSource>("selectedZoneSource")
                    ?.feature(feature.queriedFeature.feature)
            }
        }
    }

    /**
     * Highlights are cleared before the move so the old selection does not stay visible while the
     * new one is looked up.
     */
    private fun onCenterPointSelected(map: MapboxMap, point: Point) {
        clearSelectedSources(map)
        moveCameraToPoint(point, map)
    }

    /**
     * Both highlight sources get the literal text null as data, which drops whatever feature they
     * were showing; nothing happens while no style is loaded.
     */
    private fun clearSelectedSources(map: MapboxMap) {
        map.style?.let {
            it.getSourceAs<GeoJsonSource>("selectedZoneSource")?.data("null")
            it.getSourceAs<GeoJsonSource>("selectedEvChargingZoneSource")?.data("null")
        }
    }

    /**
     * An absent nearby-zones result is treated as an empty list; getStyle defers the update until
     * the style is available.
     */
    private fun refreshMapZones() {
        mapView?.mapboxMap?.let { mapboxMap ->
            val mapZones = findParkingViewModel.nearbyZonesLive.value?.data ?: emptyList()
            mapboxMap.getStyle { style -> onStyleReady(mapZones, style) }
        }
    }

    /**
     * The first call after a style load adds images, sources and layers, and switches location
     * following back on if location is ready. setupStyle loads all zones so every layer has a
     * source; the mode filter below then overwrites both sources in the same call.
     */
    private fun onStyleReady(mapZones: List<Zone>, style: Style) {
        if (!styleLoaded) {
            styleLoaded = true
            setupStyle(mapZones, style)
            if (findParkingViewModel.locationReadyLive.value == true) {
                followLocation = true
                locationFab?.let { updateFab(it, true) }
            }
        }
        // In EV mode only zones with a charging zone of type ocpi_location appear, in the EV
        // source; otherwise only parking-enabled zones without charging zones appear, in the zone
        // source. A zone with other charging types is shown in neither mode, and with EV charging
        // disabled every zone goes to the zone source.
        if (findParkingViewModel.isEvChargingEnabled()) {
            if (findParkingViewModel.evModeLive.value == true) {
                val evZones = mapZones.filter { zone ->
                    zone.chargingZones?.any { it.type == "ocpi_location" } == true
                }
                updateEvChargingZoneSource(evZones, style)
                updateZoneSource(emptyList(), style)
            } else {
                val parkingZones = mapZones.filter { zone ->
                    zone.settings.parkingEnabled && zone.chargingZones.isNullOrEmpty()
                }
                updateEvChargingZoneSource(emptyList(), style)
                updateZoneSource(parkingZones, style)
            }
        } else {
            updateZoneSource(mapZones, style)
        }
        // The POI source is only ever added once per style; addStaticPoisSource further limits it
        // to a present view-model source and EV charging being disabled.
        if (style.getSource("staticPOIs") as GeoJsonSource? != null) {
            return
        }
        refreshStaticPois(style)
    }

    private fun refreshStaticPois(style: Style) {
        if (style.getSource("staticPOIs") as GeoJsonSource? != null) {
            return
        }
        addStaticPoisSource(style)
    }

    /**
     * Images are registered before the layers that name them and sources before the layers that
     * read them; layers added later draw above earlier ones, so cluster symbols sit over zone pins
     * and cluster counts over cluster symbols.
     */
    private fun setupStyle(mapZones: List<Zone>, style: Style) {
        addMapImages(style)

        updateZoneSource(mapZones, style)
        if (findParkingViewModel.isEvChargingEnabled()) {
            updateEvChargingZoneSource(mapZones, style)
            addEvChargingLayer(style)
            addSelectedEvChargingSource(style)
            addSelectedEvChargingLayer(style)
        } else {
            addStaticPoisSource(style)
            addPoiLayer(style)
        }
        addZoneLayer(style)
        addSelectedZoneSource(style)
        addSelectedZoneLayer(style)
        addClusterLayers(style)
        addClusterSizeLayers(style)
    }

    /**
     * The names registered here are what layer stylers and the zone GeoJSON items refer to; the
     * two cluster images are added with the SDF flag set so layers can tint them, the rest keep
     * their own colors.
     */
    private fun addMapImages(style: Style) {
        ContextCompat.getDrawable(activity as Context, 2131231307)?.toBitmap()?.let {
            style.addImage("evChargeZone", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231494)?.toBitmap()?.let {
            style.addImage("unselectedZone", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131230920)?.toBitmap()?.let {
            style.addImage("unselectedEvChargingImage", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231493)?.toBitmap()?.let {
            style.addImage("selectedEvChargingImage", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231495)?.toBitmap()?.let {
            style.addImage("selectedZone", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231586)?.toBitmap()?.let {
            style.addImage("cluster", it, true)
        }
        ContextCompat.getDrawable(activity as Context, 2131230919)?.toBitmap()?.let {
            style.addImage("evCluster", it, true)
        }
        ContextCompat.getDrawable(activity as Context, 2131231568)?.toBitmap()?.let {
            style.addImage("noAvailabilityDataZone", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231268)?.toBitmap()?.let {
            style.addImage("highAvailabilityZone", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231526)?.toBitmap()?.let {
            style.addImage("mediumAvailabilityZone", it, false)
        }
        ContextCompat.getDrawable(activity as Context, 2131231480)?.toBitmap()?.let {
            style.addImage("lowAvailabilityZone", it, false)
        }
    }

    /**
     * Starts empty; queryFeaturesAtPoint fills it with the tapped zone and clearSelectedSources
     * empties it.
     */
    private fun addSelectedZoneSource(style: Style) {
        GeoJsonSource.Builder("selectedZoneSource")
            .build()
            .let {
                style.addSource(it)
            }
    }

    private fun addSelectedEvChargingSource(style: Style) {
        GeoJsonSource.Builder("selectedEvChargingZoneSource").build().let {
            style.addSource(it)
        }
    }

    /**
     * The layer is pulsed once on creation, without map or position, so no highlight lookup
     * follows.
     */
    private fun addZoneLayer(style: Style) {
        val context = context ?: return
        val layer = symbolLayer("zoneLayerId", "zones", UnselectedZoneLayerStyler(context))
        style.addLayer(layer)
        addSelectedZoneLayerAnimation(layer)
    }

    /**
     * The EV-only flag is read once while the layer is built, so later changes do not swap its
     * icon. Otherwise the icon is tinted from each feature's color property with a hash prepended,
     * so a color of 00aa00 becomes #00aa00.
     */
    private fun addPoiLayer(style: Style) {
        val layer = symbolLayer("poiLayerId", "staticPOIs") {
            iconSize(0.08)
            if (this@FindParkingFragment.findParkingViewModel.evOnlyLive.value == true) {
                iconImage("evChargeZone")
                return@symbolLayer
            }
            iconColor(Expression.concat(literal("#"), get("color")))
            iconImage("unselectedZone")
        }
        style.addLayer(layer)
        addSelectedZoneLayerAnimation(layer)
    }

    private fun addEvChargingLayer(style: Style) {
        val context = context ?: return

        val layer = symbolLayer("evChargingZoneLayerId", "evChargingZoneZones", UnselectedEvChargingZonesLayerStyler(context))
        style.addLayer(layer)
        addSelectedZoneLayerAnimation(layer)
    }

    private fun addSelectedEvChargingLayer(style: Style) {
        val context = context ?: return
        style.addLayer(
            symbolLayer("selectedEvChargingZoneLayerId", "selectedEvChargingZoneSource", SelectedEvChargingZoneLayerStyler(context))
        )
    }

    private fun addSelectedZoneLayer(style: Style) {
        val context = context ?: return
        style.addLayer(symbolLayer("selectedZoneLayer", "selectedZoneSource", SelectedZoneLayerStyler(context)))
    }

    /**
     * Three layers per source split clusters by count: layer 0 shows 150 or more, layer 1 from 20
     * up to 149, layer 2 from 0 up to 19, so a cluster of 35 shows only in layer 1. Requiring
     * point_count keeps unclustered points out, and the resulting ids match the cluster ids
     * queried on tap.
     */
    private fun addClusterLayers(style: Style) {
        val context = context ?: return

        // Point count thresholds, each layer shows clusters between its own and the previous threshold
        val pointCounts = listOf(150L, 20L, 0L)
        pointCounts.forEachIndexed { i, pointCount ->
            val zoneLayer = symbolLayer("cluster-zone-$i", "zones", ZoneClusterLayerStyler(context))
            zoneLayer.filter(
                if (i == 0) {
                    Expression.all(
                        Expression.has(literal("point_count")),
                        Expression.gte(Expression.toNumber(get("point_count")), literal(pointCount))
                    )
                } else {
                    Expression.all(
                        Expression.has(literal("point_count")),
                        Expression.gte(Expression.toNumber(get("point_count")), literal(pointCount)),
                        Expression.lt(Expression.toNumber(get("point_count")), literal(pointCounts[i - 1]))
                    )
                }
            )
            style.addLayer(zoneLayer)

            val evLayer = symbolLayer("cluster-ev-$i", "evChargingZoneZones", EvChargingClusterLayerStyler(context))
            evLayer.filter(
                if (i == 0) {
                    Expression.all(
                        Expression.has(literal("point_count")),
                        Expression.gte(Expression.toNumber(get("point_count")), literal(pointCount))
                    )
                } else {
                    Expression.all(
                        Expression.has(literal("point_count")),
                        Expression.gte(Expression.toNumber(get("point_count")), literal(pointCount)),
                        Expression.lt(Expression.toNumber(get("point_count")), literal(pointCounts[i - 1]))
                    )
                }
            )
            style.addLayer(evLayer)

            val poiLayer = symbolLayer("cluster-poi-$i", "staticPOIs", PoiClusterLayerStyler(context))
            poiLayer.filter(
                if (i == 0) {
                    Expression.all(
                        Expression.has(literal("point_count")),
                        Expression.gte(Expression.toNumber(get("point_count")), literal(pointCount))
                    )
                } else {
                    Expression.all(
                        Expression.has(literal("point_count")),
                        Expression.gte(Expression.toNumber(get("point_count")), literal(pointCount)),
                        Expression.lt(Expression.toNumber(get("point_count")), literal(pointCounts[i - 1]))
                    )
                }
            )
            style.addLayer(poiLayer)
        }
    }

    /**
     * Count labels for clusters of each of the three sources, added last so they draw above the
     * cluster symbols.
     */
    private fun addClusterSizeLayers(style: Style) {
        style.addLayer(symbolLayer("zoneClusterSize", "zones", ZoneClusterSizeLayerStyler))
        style.addLayer(symbolLayer("evClusterSize", "evChargingZoneZones", EvClusterSizeLayerStyler))
        style.addLayer(symbolLayer("poiClusterSize", "staticPOIs", PoiClusterSizeLayerStyler))
    }

    /**
     * Each zone becomes a feature whose icon name comes from its occupancy level, falling back to
     * the no-availability image. The first call creates the clustered source (radius 50,
     * clustering up to zoom 22, generated ids); later calls replace its features, and nothing
     * happens without a context.
     */
    private fun updateZoneSource(mapZones: List<Zone>, style: Style) {
        val context = context
        context?.let {
            val dataSourceId = style.getSource("zones") as GeoJsonSource?
            val pinsCollection = FeatureCollection.fromFeatures(
                mapZones.map { zone ->
                    Feature.fromJson(
                        zone.toGeoJsonItem(
                            zone.occupancy?.occupancyLevel?.icon ?: "noAvailabilityDataZone"
                        )
                    )
                }
            )
            if (dataSourceId == null) {
                val source = GeoJsonSource.Builder("zones")
                    .featureCollection(pinsCollection)
                    .cluster(true)
                    .clusterMaxZoom(22L)
                    .clusterRadius(50L)
                    .generateId(true)
                    .build()

                style.addSource(source)
            } else {
                dataSourceId.featureCollection(pinsCollection)
            }
        }
    }

    /**
     * Same create-or-replace pattern as updateZoneSource, for the EV charging source.
     */
    private fun updateEvChargingZoneSource(mapZones: List<Zone>, style: Style) {
        val context = context
        context?.let {
            val dataSourceId = style.getSource("evChargingZoneZones") as GeoJsonSource?
            val evCollection = FeatureCollection.fromFeatures(
                mapZones.map { zone ->
                    Feature.fromJson(
                        zone.toGeoJsonItem(
                            zone.occupancy?.occupancyLevel?.icon ?: "noAvailabilityDataZone"
                        )
                    )
                }
            )
            if (dataSourceId == null) {
                val source = GeoJsonSource.Builder("evChargingZoneZones")
                    .featureCollection(evCollection)
                    .cluster(true)
                    .clusterMaxZoom(22L)
                    .clusterRadius(50L)
                    .generateId(true)
                    .build()
                style.addSource(source)
            } else {
                dataSourceId.featureCollection(evCollection)
            }
        }
    }

    /**
     * Adds the view model's POI source only when one exists, the style does not have it yet and EV
     * charging is disabled.
     */
    private fun addStaticPoisSource(style: Style) {
        this.findParkingViewModel.staticPoiSource?.let { source ->
            if (style.getSource("staticPOIs") == null) {
                if (!this.findParkingViewModel.isEvChargingEnabled()) {
                    style.addSource(source)
                }
            }
        }
    }

    private fun setActionButtonVisible(visible: Boolean) {
        actionButton?.isVisible = visible
    }

    /**
     * With location off, only the disabled icon is set. With it on, the active icon is set and the
     * map recenters on the user without highlighting the zone there. The click listener always
     * recenters and does highlight the zone.
     */
    private fun updateFab(button: FloatingActionButton, isLocationEnabled: Boolean) {
        when {
            !isLocationEnabled -> locationFab?.setImageDrawable(ContextCompat.getDrawable(activity as Context, 2131231321))
            followLocation || isLocationEnabled -> {
                locationFab?.setImageDrawable(ContextCompat.getDrawable(activity as Context, 2131231320))
                mapView?.let {
                    centerOnUserLocation(
                        mapView = it,
                        navigateToSelectedZone = false
                    )
                }
            }
        }
        button.contentDescription = getString(2131952077)
        button.setOnClickListener { mapView?.let { centerOnUserLocation(it) } }
    }

    /**
     * True highlights the secondary button and false the primary; nothing changes until both
     * buttons have been found in the bottom sheet.
     */
    private fun updateButtonsSelection(isReservedDisplayed: Boolean) {
        val primaryButtonLocal = primaryButton ?: return
        val secondaryButtonLocal = secondaryButton ?: return
        if (isReservedDisplayed) {
            highlightButton(secondaryButtonLocal)
            unhighlightButton(primaryButtonLocal)
        } else {
            highlightButton(primaryButtonLocal)
            unhighlightButton(secondaryButtonLocal)
        }
    }

    private fun setInfoCardVisible(visible: Boolean) {
        infoCard?.isVisible = visible
    }

    /**
     * The primary button turns EV mode off and the secondary turns it on, and both reset the map
     * to the user's location afterwards.
     */
    private fun setButtonListeners(primaryButton: MaterialButton, secondaryButton: MaterialButton) {
        primaryButton.setOnClickListener {
            findParkingViewModel.setEvModeEnabled(false)
            resetToCurrentLocation()
        }
        secondaryButton.setOnClickListener {
            findParkingViewModel.setEvModeEnabled(true)
            resetToCurrentLocation()
        }
    }

    /**
     * A last bound zone id of 0 and a hidden sheet reset the screen; a search runs at the user's
     * location if one is known, and the sources are redrawn with the new mode filter.
     */
    private fun resetToCurrentLocation() {
        findParkingViewModel.setLastBoundZoneId(0L)
        findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HIDDEN)
        this.findParkingViewModel.userLocationLive.value?.let {
            findParkingViewModel.postSearchQuery(it)
        }
        refreshMapZones()
    }

    private fun highlightButton(button: MaterialButton) {
        button.setIconTintResource(2131099673)
        button.setTextColor(resources.getColorCompat(2131099673))
        button.setBackgroundColor(resources.getColorCompat(2131099675))
    }

    private fun unhighlightButton(button: MaterialButton) {
        button.setIconTintResource(2131100534)
        button.setTextColor(resources.getColorCompat(2131100534))
        button.setBackgroundColor(resources.getColorCompat(2131100573))
    }

    /**
     * Only an explicit false for permission launches the request for fine and coarse location; a
     * null value falls through to the GPS check, and services reported off open the GPS dialog.
     * Otherwise the location puck is enabled and a fresh fix is requested; on success the fix is
     * posted and, if navigateToSelectedZone is set, the camera moves to it and highlights the zone
     * there. A null fix does nothing.
     */
    private fun centerOnUserLocation(mapView: MapView, navigateToSelectedZone: Boolean = true) {
        val context = context ?: return
        val permission = findParkingViewModel.permissionGrantedLive.value
        if (permission == false) {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            if (this.findParkingViewModel.servicesEnabledLive.value == false) {
                context.showGpsDialog()
            } else {
                val locationComponent = mapView.location
                locationComponent.enabled = true
                locationComponent.locationPuck = LocationPuck2D(
                    bearingImage = ImageHolder.from(2131231302)
                )
                val cancellationTokenSource = CancellationTokenSource()
                fusedLocationClient.getCurrentLocation(
                    100,
                    cancellationTokenSource.token
                ).addOnSuccessListener { location: Location? ->
                    location?.let {
                        findParkingViewModel.userLocationLive.postValue(it)
                        if (navigateToSelectedZone) {
                            onCenterPointSelected(mapView.mapboxMap, Point.fromLngLat(it.longitude, it.latitude))
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights are cleared only when the selection goes from a previous feature to none; a new
     * non-null selection leaves them as they are.
     */
    private fun onFeatureSelected(feature: Feature?) {
        mapView?.mapboxMap?.let { mapboxMap ->
            if (feature == null && findParkingViewModel.getPreviousFeature() != null) {
                clearSelectedSources(mapboxMap)
            }
        }
    }

    /**
     * Same rule for zones: only a change from a previous zone to none clears the highlights.
     */
    private fun onZoneSelected(zone: Zone?) {
        mapView?.mapboxMap?.let { mapboxMap ->
            if (zone == null && findParkingViewModel.getPreviousZone() != null) clearSelectedSources(mapboxMap)
        }
    }

    private fun onStateChanged(state: FindParkingSharedViewModel.ScreenState) {
        when (state) {
            // Nothing happens if the bottom sheet fragment or its view is not there yet. Otherwise
            // the FAB is set from location readiness, the info card shows only with EV charging
            // enabled, and the mode buttons get their listeners and current selection.
            FindParkingSharedViewModel.ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED -> {
                bottomSheetFragment?.view?.let { view ->
                    actionButton = view.findViewById(2131362922)
                    locationFab = view.findViewById(2131362665)
                    infoCard = view.findViewById(2131362341)
                    primaryButton = view.findViewById(2131362344)
                    secondaryButton = view.findViewById(2131362343)
                    locationFab?.let { fab ->
                        updateFab(fab, this.findParkingViewModel.locationReadyLive.value == true)
                    }
                    setInfoCardVisible(this.findParkingViewModel.isEvChargingEnabled())
                    if (primaryButton != null && secondaryButton != null) {
                        setButtonListeners(primaryButton!!, secondaryButton!!)
                    }
                    updateButtonsSelection(this.findParkingViewModel.evModeLive.value == true)
                }
            }
            FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET -> {
                // A sheet state that is already set is kept, and half expanded is applied only when
                // none is set.
                if (this.findParkingViewModel.nearbySheetStateLive.value == null) {
                    this.findParkingViewModel.setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
                }
                // The search label loses focus whenever the nearby sheet is shown.
                this.findParkingViewModel.setFocusSearchLabel(false)
            }
            // Zone and POI details hide the nearby sheet and open their own sheet in
            // bottomSheetContainer.
            FindParkingSharedViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET -> {
                hideKeyboard()
                this.findParkingViewModel.setNearbySheetVisible(false)
                mainNavigationEventHandler.showZoneDetailsBottomSheet(
                    childFragmentManager,
                    fpBinding.bottomSheetContainer
                )
            }
            FindParkingSharedViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET -> {
                hideKeyboard()
                this.findParkingViewModel.setNearbySheetVisible(false)
                mainNavigationEventHandler.showPoiDetailsBottomSheet(
                    childFragmentManager,
                    fpBinding.bottomSheetContainer
                )
            }
            // Unlike the detail sheets, the overlapping-zones sheet leaves the nearby sheet
            // visibility unchanged.
            FindParkingSharedViewModel.ScreenState.SHOW_OVERLAPPING_BOTTOM_SHEET -> {
                hideKeyboard()
                mainNavigationEventHandler.showOverlappingZonesBottomSheet(
                    childFragmentManager,
                    fpBinding.bottomSheetContainer
                )
            }
            else -> Unit
        }
    }

    private fun onButtonStateChanged(isReservedDisplayed: Boolean) {
        updateButtonsSelection(isReservedDisplayed)
    }

    /**
     * Only a successful resource is applied; loading and error results are ignored. The config's
     * map center is posted as a user location, which moves the map through onLocationUpdate if
     * that observer is still subscribed.
     */
    private fun onConfigLoaded(resource: Resource<AppConfig>) {
        if (resource.status == Status.SUCCESS) {
            resource.data?.mapCenter?.let {
                this.findParkingViewModel.userLocationLive.postValue(
                    this.findParkingViewModel.createLocation(it.first, it.second)
                )
            }

            // styleLoaded is reset before loading so the new style gets its images, sources and
            // layers; after the load the saved camera, if any, is restored and the sources are
            // refilled.
            resource.data?.mapStyleUrl?.let { styleUri ->
                mapView?.mapboxMap?.let { mapboxMap ->
                    styleLoaded = false
                    mapboxMap.loadStyleUri(styleUri) {
                        findParkingViewModel.getCameraState()?.let { cameraState ->
                            mapboxMap.setCamera(cameraState.toCameraOptions())
                        }
                        refreshMapZones()
                    }
                }
            }
            // The nearby bottom sheet manager is created only when the config enables it; a false
            // value leaves the screen without it.
            resource.data?.isNearbyZonesEnabled?.let { showNearbyZones ->
                if (showNearbyZones) {
                    showBottomSheetManager()
                }
            }
            resource.data?.occupancyEnabled?.let { enabled ->
                this.findParkingViewModel.setOccupancyEnabled(enabled)
            }
            resource.data?.displayDisclaimer?.text?.let { text ->
                this.findParkingViewModel.setDisclaimerText(text)
            }
            resource.data?.reservationsEnabled?.let { enabled ->
                this.findParkingViewModel.setReservationsEnabled(enabled)
            }
            resource.data?.supportUrl?.let { url ->
                this.findParkingViewModel.setSupportUrl(url)
            }
            // Non-empty POI GeoJSON is written into the current source and then a new clustered
            // source with the same id replaces it in the view model; the replacement reaches the
            // map only where a style has no staticPOIs source yet.
            resource.data?.mapPoisGeoJson?.takeIf { it.isNotEmpty() }?.let { poisData ->
                this.findParkingViewModel.staticPoiSource?.let { source ->
                    source.data(poisData)
                }
                this.findParkingViewModel.setStaticPoiSource(
                    GeoJsonSource.Builder("staticPOIs")
                        .data(poisData)
                        .cluster(true)
                        .clusterMaxZoom(22L)
                        .clusterRadius(50L)
                        .generateId(true)
                        .build()
                )
                refreshMapZones()
            }
            resource.data?.filtersEnabled?.let { enabled ->
                this.findParkingViewModel.setFiltersEnabled(enabled)
            }
            // Every legend entry gets the same icon resource before being handed over; an
            // exception here is printed and the search types are left as they were.
            resource.data?.mapLegendPois?.let { list ->
                try {
                    list.forEach { poi ->
                        poi.iconRes = 2131231307
                    }
                    this.findParkingViewModel.setAllSearchTypes(list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The location component switch follows the config's debug-menu flag.
            resource.data?.let { flags ->
                findParkingViewModel.setLocationComponentOn(flags.isDebugMenuEnabled)
            }
            resource.data?.featureFlags?.let { flags ->
                flags.evFilterEnabled?.let { findParkingViewModel.setEvFilterEnabled(it) }
            }
        }
    }

    /**
     * Each call creates a new manager fragment that replaces any earlier one in its container.
     * commit is asynchronous, so the fragment's view does not exist yet when the screen state is
     * set; the view lookups wait for the later loaded state.
     */
    private fun showBottomSheetManager() {
        val fragment = BottomSheetManagerFragment()
        bottomSheetFragment = fragment
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(
            2131362345,
            fragment,
            "FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT"
        )
        transaction.commit()
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
    }

    /**
     * The map is refreshed only for a successful result whose data differs by equals from the last
     * stored one; refreshMapZones reads nearbyZonesLive, so storing the result after it does not
     * change what is drawn.
     */
    private fun onZonesResourceChanged(resource: Resource<List<Zone>>) {
        if (resource.status == Status.SUCCESS && this.findParkingViewModel.zonesResultLive.value?.data != resource.data) {
            refreshMapZones()
            this.findParkingViewModel.setZonesResult(resource)
        }
    }

    /**
     * The tap is logged to analytics, then the highlights are cleared and the camera moves to the
     * center point.
     */
    private fun onCenterPointTapped(center: Point) {
        analytics.logEvent("find_parking_device_center_point_tapped")
        mapView?.mapboxMap?.let { onCenterPointSelected(map = it, point = center) }
    }

    /**
     * Converts half of the bottom padding to degrees of latitude by its share of the map height: a
     * padding of 600 gives 300; at a height of 1800 and a visible span of 0.06 degrees the offset
     * is 300 / 1800 * 0.06 = 0.01 degrees.
     */
    private fun calculateCameraOffset(mapboxMap: MapboxMap): Double {
        val dynamicPadding = findParkingViewModel.getMapBottomPadding() / 2.0
        val bounds = mapboxMap.coordinateBoundsForCamera(mapboxMap.cameraState.toCameraOptions())
        val latitude = bounds.latitudeSpan()
        return (dynamicPadding / mapboxMap.size.height) * latitude
    }

    /**
     * Uses zoom 12 when location is ready, otherwise the config's default zoom or 12. The map
     * moves and a search runs only when the map exists, and then every observer this fragment
     * holds on userLocationLive is removed, so later locations no longer move the map from here.
     */
    private fun onLocationUpdate(location: Location?) {
        location?.let {
            mapView?.mapboxMap?.let { map ->
                val zoom = if (hasLocationPermission()) {
                    12.0
                } else {
                    findParkingViewModel.settingsRepo.getCurrentConfig().featureFlags.mapDefaultZoomLevel?.toDouble() ?: 12.0
                }
                findParkingViewModel.moveMapToUser(map, zoom)
                findParkingViewModel.postSearchQuery(location)
            }
            findParkingViewModel.userLocationLive.removeObservers(this)
        }
    }

    /**
     * These no-op handlers give the wallets, cards and user subscriptions in onCreate something to
     * call.
     */
    private fun ignoreUser(user: User?) = Unit

    private fun ignoreResourceUpdate(resource: Resource<*>?) = Unit

    private fun ignoreResource(resource: Resource<*>?) = Unit

    /**
     * Either the fine or the coarse grant counts as granted; a missing or false entry for both
     * counts as denied.
     */
    private fun onPermissionsResult(permissions: Map<String, Boolean>) {
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            || permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            findParkingViewModel.updateLocationComponent(true, FindParkingSharedViewModel.LocationComponent.PERMISSION)
        } else {
            findParkingViewModel.updateLocationComponent(false, FindParkingSharedViewModel.LocationComponent.PERMISSION)
        }
    }

    /**
     * A change in location readiness re-runs updateFab, which may recenter the map.
     */
    private fun updateFabState(state: Boolean) {
        locationFab?.let { updateFab(it, state) }
    }

    /**
     * Removing the observer on the first delivery means only the value current at this resume is
     * acted on; onResume subscribes again next time, and a non-null id opens the active session
     * page.
     */
    private fun onActiveSessionIdChanged(sessionId: Long?) {
        confirmPaymentSharedViewModel.activeSessionId.removeObservers(this)
        sessionId?.let {
            (activity as PagerActivity).navigateTo(PagerActivity.Page.ACTIVE_SESSION)
        }
    }
}
