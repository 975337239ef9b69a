/*
 * Turns map tap results into view-model updates that decide which bottom sheet opens. A list whose
 * features all carry an "id" property opens the overlapping sheet, filtered to those ids, and sets
 * the loading flag. A null list, or one with any feature lacking an "id", only calls
 * selectZone(0). A single tapped feature without an "id" becomes the selected POI and opens the
 * details sheet, while one with an "id" clears the POI selection.
 */
package app.ui.findparking

import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.ui.findparking.FindParkingSharedViewModel.ScreenState.SHOW_OVERLAPPING_BOTTOM_SHEET
import app.ui.findparking.FindParkingSharedViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET
import com.mapbox.geojson.Feature
import com.mapbox.maps.QueriedFeature

/**
 * Encapsulates the logic for what happens when the user taps features on the map.
 */
class FeatureSelectionHandler(private val findParkingViewModel: FindParkingSharedViewModel) {

    fun onFeaturesFound(features: List<Feature>?) {
        when {
            // An empty list also passes all(), so it opens the overlapping sheet with an empty id
            // filter.
            features != null && features.all { it.hasProperty("id") } -> {
                findParkingViewModel.run {
                    // The sheet is expanded only from hidden, so a sheet already at another state
                    // keeps it.
                    if (overlappingSheetStateLive.value == BottomSheetBehavior.STATE_HIDDEN) {
                        setOverlappingSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
                    }
                    // Each id is read as a Long, so every feature must hold a numeric "id".
                    filterZonesByIds(features.map { it.getProperty("id").asLong })
                    setLoadingStateFlag(true)
                    setScreenState(SHOW_OVERLAPPING_BOTTOM_SHEET)
                }
            }
            features != null && features.find { it.hasProperty("id") == false } != null -> {
                findParkingViewModel.selectZone(0)
            }
            else -> findParkingViewModel.selectZone(0)
        }
    }

    fun onFeatureTapped(queriedFeature: QueriedFeature) {
        // Features with an "id" are zones handled by onFeaturesFound, so here they only clear any
        // POI selection.
        if (queriedFeature.feature.hasProperty("id")) {
            findParkingViewModel.selectFeature(null)
        } else {
            findParkingViewModel.run {
                if (poiSheetStateLive.value == BottomSheetBehavior.STATE_HIDDEN) {
                    setPoiSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
                }
                selectFeature(queriedFeature.feature)
                setLoadingStateFlag(true)
                setScreenState(SHOW_POI_DETAILS_BOTTOM_SHEET)
            }
        }
    }
}
