package app.ui.findparking

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.layers.generated.SymbolLayerDsl
import io.parking.core.R

/*
 * The find-parking map's symbol layer styles. Zone pins take the image named by the feature's
 * "icon" property (its availability, see Zone.toGeoJsonItem); selected pins and clusters take the
 * images the map screen registers; cluster sizes are their point counts.
 */

/** Parking zone pins, by availability. */
class UnselectedZoneLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage(get("icon"))
        layer.iconSize(1.0)
        layer.iconAllowOverlap(true)
    }
}

/** EV charging zone pins. */
class UnselectedEvChargingZonesLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage("unselectedEvChargingImage")
        layer.iconSize(1.0)
        layer.iconAllowOverlap(true)
    }
}

/** The selected parking zone's pin. */
class SelectedZoneLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage("selectedZone")
        layer.iconAllowOverlap(true)
    }
}

/** The selected EV charging zone's pin. */
class SelectedEvChargingZoneLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage("selectedEvChargingImage")
        layer.iconAllowOverlap(true)
    }
}

/** Clusters of parking zones, tinted in the app's colour. */
class ZoneClusterLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage("cluster")
        layer.iconColor(ContextCompat.getColor(context, R.color.find_parking_selected_background))
        layer.iconAllowOverlap(true)
    }
}

/** Clusters of EV charging zones. */
class EvChargingClusterLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage("evCluster")
        layer.iconColor(ContextCompat.getColor(context, R.color.find_parking_selected_background))
        layer.iconAllowOverlap(true)
    }
}

/** Clusters of places (POIs). */
class PoiClusterLayerStyler(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) {
        layer.iconImage("cluster")
        layer.iconColor(ContextCompat.getColor(context, R.color.find_parking_unselected_content))
        layer.iconAllowOverlap(true)
    }
}

/** The number of zones in a parking cluster. */
object ZoneClusterSizeLayerStyler : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) = clusterSize(layer)
}

/** The number of zones in an EV cluster. */
object EvClusterSizeLayerStyler : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) = clusterSize(layer)
}

/** The number of places in a POI cluster. */
object PoiClusterSizeLayerStyler : (SymbolLayerDsl) -> Unit {
    override fun invoke(layer: SymbolLayerDsl) = clusterSize(layer)
}

private fun clusterSize(layer: SymbolLayerDsl) {
    layer.textField(get("point_count"))
    layer.textSize(12.0)
    layer.textColor(android.graphics.Color.WHITE)
    layer.textAllowOverlap(true)
}
