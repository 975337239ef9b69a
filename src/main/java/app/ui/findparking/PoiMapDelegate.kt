package app.ui.findparking

import com.mapbox.geojson.Feature
import com.mapbox.maps.QueriedFeature

/**
 * The map's taps on places (FindParkingFragment), FeatureSelectionHandler's place half: a tapped
 * place opens its sheet and a tapped zone clears the place shown; of a cluster's listed leaves the
 * first is taken as tapped.
 */
class PoiMapDelegate(findParkingViewModel: FindParkingSharedViewModel) {
    private val handler = FeatureSelectionHandler(findParkingViewModel)

    fun onFeatureClicked(queriedFeature: QueriedFeature) = handler.onFeatureTapped(queriedFeature)

    fun onClusterLeaves(leaves: List<Feature>?) {
        leaves?.firstOrNull()?.let { onFeatureClicked(QueriedFeature(it, "staticPOIs", null)) }
    }
}
