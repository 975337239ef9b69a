/*
 * Stand-in for the Mapbox Maps v11 plugin types (com.mapbox.maps.plugin, not served here): the
 * plugin ids a map view is created with and the 2D location puck.
 */
package com.mapbox.maps.plugin

import com.mapbox.maps.ImageHolder

sealed class Plugin(val id: String) {
    class Mapbox(id: String) : Plugin(id)
}

open class LocationPuck

class LocationPuck2D(
    val topImage: ImageHolder? = null,
    val bearingImage: ImageHolder? = null,
    val shadowImage: ImageHolder? = null
) : LocationPuck()
