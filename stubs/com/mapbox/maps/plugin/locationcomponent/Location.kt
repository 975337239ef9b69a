/*
 * Stand-in for the Mapbox Maps v11 location component plugin
 * (com.mapbox.maps.plugin.locationcomponent, not served here): whether the device's location is
 * shown and with which puck.
 */
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck

class LocationComponentPlugin {
    var enabled: Boolean = false
    var locationPuck: LocationPuck = LocationPuck()
}

private val components = java.util.WeakHashMap<MapView, LocationComponentPlugin>()

val MapView.location: LocationComponentPlugin get() = components.getOrPut(this) { LocationComponentPlugin() }
