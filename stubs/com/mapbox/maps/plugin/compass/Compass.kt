/* Stand-in for the Mapbox Maps v11 compass plugin (com.mapbox.maps.plugin.compass, not served here). */
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
    var enabled: Boolean = true
}

private val compasses = java.util.WeakHashMap<MapView, CompassPlugin>()

val MapView.compass: CompassPlugin get() = compasses.getOrPut(this) { CompassPlugin() }
