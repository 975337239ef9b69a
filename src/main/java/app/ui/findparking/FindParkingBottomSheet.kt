/*
 * Shows details of a selected map point of interest in a hideable bottom sheet and keeps the map's
 * bottom padding in step with the sheet. The view model drives it through two observed values: the
 * POI sheet state, which is copied onto the BottomSheetBehavior, and the selected feature, which
 * fills the name, address, spaces, booking link and navigation buttons. When an observed state is
 * applied, a feature is shown or the first layout finishes, the sheet's height minus its top is
 * pushed back as map padding. behavior is assigned in onViewCreated, and binding exists only
 * between onCreateView and onDestroyView, so code touching either must run in that window.
 */
package app.ui.findparking

import events.EventParams
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.BottomSheetBinding
import app.ui.findparking.FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.parking.core.R
import io.parking.core.data.reObserve
import legend.LegendPinsAdapter
import navigation.MainNavigationEventHandler
import ui.base.BaseController
import java.util.Locale
import javax.inject.Inject

class FindParkingBottomSheet : BaseController() {

    /**
     * Non-null only between onCreateView and onDestroyView; requireBinding and getBinding throw
     * NullPointerException outside that window.
     */
    private var binding: BottomSheetBinding? = null
    private val requireBinding get() = binding!!

    lateinit var viewModelFactory: MainNavigationEventHandler
    @Inject
    lateinit var findParkingViewModel: FindParkingSharedViewModel

    private lateinit var mapLegendPinsAdapter: LegendPinsAdapter
    lateinit var behavior: BottomSheetBehavior<*>

    /**
     * Reacts only to the sheet reaching hidden; slide offsets are ignored.
     */
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Inside the setting check, the nearby-zones screen is requested only when the
                // setting is on, but the POI detail child fragment is removed either way.
                findParkingViewModel.checkSettingEnabled { isSettingsInternalSearchEnabled ->
                    if (isSettingsInternalSearchEnabled) {
                        findParkingViewModel.setScreenState(SHOW_NEARBY_ZONES_BOTTOM_SHEET)
                    }

                    val fragmentTransaction = childFragmentManager.beginTransaction()
                    // The removal is committed only when a fragment with this tag is present.
                    childFragmentManager.findFragmentByTag("POI_DETAIL_BOTTOM_SHEET_FRAGMENT")?.let { fragmentTransaction.remove(it).commit() }
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    private val sheetStateObserver: Observer<Int?> = Observer(::onSheetStateChanged)
    private val featureObserver = Observer(::onFeatureSelected)

    /**
     * Returns false when the package is not installed, and also when the fragment has no activity,
     * since the null-safe call then yields null.
     */
    private fun isGoogleMapsInstalled(): Boolean {
        return try {
            val info = activity?.packageManager?.getApplicationInfo(GOOGLE_MAPS_PACKAGE, 0)
            info != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Same check as isGoogleMapsInstalled, for the Waze package.
     */
    private fun isWazeInstalled(): Boolean {
        return try {
            val info = activity?.packageManager?.getApplicationInfo(WAZE_PACKAGE, 0)
            info != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun onSheetStateChanged(state: Int?) {
        // Null, and a value equal to the sheet's state, are ignored, so repeated emissions do not redo
        // this work.
        if (state != null && state != behavior.state) {
            behavior.state = state
            // Padding is the sheet height minus its top offset, e.g. height 1200 and top 800 give
            // 400.
            val lowerBoundY = getBinding().bottomSheet.run { height - top }

            findParkingViewModel.setMapBottomPadding(lowerBoundY)
        }
    }

    /**
     * A null feature changes nothing; only a non-null one updates the padding and fills the sheet.
     */
    private fun onFeatureSelected(feature: Feature?) {
        val currentBinding = getBinding()
        if (feature != null) {
            findParkingViewModel.setMapBottomPadding(currentBinding.bottomSheet.run { height - top })

            showPoiDetails(feature, currentBinding)
        }
    }

    private fun getBinding() = requireBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // LiveData delivers only once the fragment is started. That is after onViewCreated has
        // assigned behavior, which sheetStateObserver reads.
        findParkingViewModel.poiSheetStateLive.observe(this, sheetStateObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            BottomSheetBinding.inflate(inflater, container, false).apply {
                // Stored so later calls can reach the views; only the root is returned to the
                // fragment.
                binding = this
            }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the calls below, since onSheetStateChanged and onFeatureSelected read
        // behavior.
        setupBottomSheet(view)
        findParkingViewModel.selectedFeatureLive.reObserve(this, featureObserver)

        // The sheet starts hidden in setupBottomSheet, so this state differs and the observer
        // applies it.
        findParkingViewModel.setPoiSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        // Renders an already selected feature at once through the same observer path.
        findParkingViewModel.selectedFeatureLive.value?.let(featureObserver::onChanged)

        setupLegend(requireBinding)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    // region Private funs
    // region Setup funs
    private fun waitForLayout(view: View) {
        // Waits for a layout pass, when view heights are measured, and removes itself first so it
        // runs only once.
        view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The collapsed height equals the header's height, so only the header
                        // shows when collapsed.
                        behavior.peekHeight = getBinding().headerLayout.height

                        findParkingViewModel.setMapBottomPadding(getBinding().bottomSheet.run { height - top })
                    }
                }
        )
    }

    // region Click Listeners
    private fun bindActionButtons(feature: Feature, binding: BottomSheetBinding) {
        with(binding) {
            navigateButton.setOnClickListener { onNavigateClicked(feature, it) }
            closeButton.setOnClickListener { onHideClicked(it) }
        }
    }

    /**
     * Both the view model state and the behavior are set to hidden, the nearby sheet is
     * half-expanded in its place, and map padding drops to 0.
     */
    private fun onHideClicked(view: View) {
        findParkingViewModel.run {
            setMapBottomPadding(0)
            setPoiSheetState(BottomSheetBehavior.STATE_HIDDEN)
            setNearbySheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        }
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun onNavigateClicked(feature: Feature, view: View) {
        launchNavigation(feature)
    }
    // endregion

    private fun setupBottomSheet(view: View) {
        // isFitToContents false is what lets halfExpandedRatio apply: with a parent 2000px tall,
        // the half-expanded sheet is 770px high.
        behavior = BottomSheetBehavior.from(getBinding().bottomSheet).apply {
            isHideable = true
            isFitToContents = false
            halfExpandedRatio = 0.385f
            // Starting hidden makes the half-expanded request from onViewCreated a real change for
            // onSheetStateChanged.
            state = BottomSheetBehavior.STATE_HIDDEN

            addBottomSheetCallback(sheetCallback)
        }

        waitForLayout(view)
    }

    private fun setupLegend(binding: BottomSheetBinding) {
        // INVISIBLE hides the legend while keeping its space in the layout.
        if (findParkingViewModel.getAllTypes().isEmpty() || findParkingViewModel.getNearbySearchEnabled()) {
            binding.legendContainer.visibility = View.INVISIBLE
        } else {
            mapLegendPinsAdapter = LegendPinsAdapter()

            binding.legendList.run {
                layoutManager = LinearLayoutManager(context)
                adapter = mapLegendPinsAdapter
            }

            mapLegendPinsAdapter.setItems(findParkingViewModel.getAllTypes())
            // getMapReady() is compared with true, so a null result counts as not ready.
            mapLegendPinsAdapter.setActive(
                findParkingViewModel.getMapReady() == true && findParkingViewModel.getNearbySearchEnabled().not()
            )
        }
    }
    // endregion

    // region Update funs
    private fun showPoiDetails(feature: Feature, binding: BottomSheetBinding) {
        // May be null; a null or empty link keeps the book-now button hidden.
        val link = feature.getStringProperty(KEY_LINK)
        // The secondary book-now button is always hidden here.
        setActionVisibility(
            if (link.isNullOrEmpty().not()) View.VISIBLE else View.INVISIBLE,
            View.INVISIBLE
        )

        binding.run {
            nameText.text = feature.getStringProperty(KEY_NAME)
            addressText.text = feature.getStringProperty(KEY_ADDRESS)
            spacesText.text = "${feature.getNumberProperty(KEY_SPACES)}"
            // Hidden first so a feature without a link never keeps a previous feature's button.
            bookNowButton.visibility = View.GONE
        }

        if (link.isNullOrEmpty().not()) {
            // link_title maps language codes to titles, e.g. locale language "fr" with
            // {"fr":"Réserver"} gives "Réserver"; any RuntimeException, such as a missing entry or
            // a non-object value, falls back to the book_now string.
            val language = Locale.getDefault().language
            val title = try {
                feature
                    .getProperty(KEY_LINK_TITLE)
                    .asJsonObject
                    .get(language)
                    .asString
            } catch (e: RuntimeException) {
                getString(R.string.book_now)
            }

            binding.bookNowButton.run {
                text = title
                // The listener captures this feature's link.
                setOnClickListener { onLinkClicked(link, it) }
                visibility = View.VISIBLE
            }
        }

        bindActionButtons(feature, binding)

        // Center camera on interaction
        (feature.geometry() as? Point)?.run {
            // Only Point geometries re-center the camera; other geometries leave it where it is.
            findParkingViewModel.cameraCenterLive.value = Point.fromLngLat(longitude(), latitude())
        }
    }
    // endregion

    // region Handle user funs
    private fun onLinkClicked(link: String, view: View) {
        analytics.logEvent(BOOK_PAY, EventParams.of("Link" to link))
        openLink(link)
    }

    /**
     * Prefers Waze, then Google Maps with a labelled query URI, then any app that handles a plain
     * geo URI.
     */
    private fun launchNavigation(feature: Feature) {
        // Returns without action when the geometry is not a Point.
        val point = feature.geometry() as? Point ?: return

        // Latitude comes first in geo URIs: a point at lat 45.5, lng -73.6 gives geo:45.5,-73.6.
        val uri = Uri.parse("geo:${point.latitude()},${point.longitude()}")
        // The query form pins the point and labels it with the feature's "title" property.
        val uri1 = Uri.parse("geo:0,0?q=${point.latitude()},${point.longitude()}(${feature.getStringProperty("title")})")
        val gmmIntentUriWaze = Uri.parse("geo: ${point.latitude()},${point.longitude()}")

        val sendIntent = when {
            isWazeInstalled() ->
                Intent(Intent.ACTION_VIEW, gmmIntentUriWaze).apply { `package` = WAZE_PACKAGE }
            isGoogleMapsInstalled() ->
                Intent(Intent.ACTION_VIEW, uri1).apply { `package` = GOOGLE_MAPS_PACKAGE }
            else -> Intent(Intent.ACTION_VIEW, uri)
        }

        // Returns when there is no activity; otherwise the intent starts only if some app resolves
        // it, so no ActivityNotFoundException arises.
        if (sendIntent.resolveActivity(activity?.packageManager ?: return) != null) {
            startActivity(sendIntent)
        }
    }

    private fun setActionVisibility(bookNowVis: Int, bookNow2Vis: Int) {
        with(getBinding()) {
            bookNowButton.visibility = bookNowVis
            secondaryBookNowButton.visibility = bookNow2Vis
        }
    }

    /**
     * There is no resolve check here; a link that no app opens is caught and reported as a generic
     * error.
     */
    private fun openLink(link: String) {
        try {
            val uri = Uri.parse(link)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showGenericError()
        }
    }
    // endregion
    // endregion

    companion object {
        /**
         * Package names checked by the install tests and used to target navigation intents.
         */
        private const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"
        private const val WAZE_PACKAGE = "com.waze"
        /**
         * Property names read from the feature's GeoJSON properties.
         */
        private const val KEY_LINK = "link"
        private const val KEY_NAME = "name"
        private const val KEY_ADDRESS = "address"
        private const val KEY_SPACES = "spaces"
        private const val KEY_LINK_TITLE = "link_title"
        /**
         * Event name logged when a booking link is opened.
         */
        private const val BOOK_PAY = "Book and Pay"
    }
}
