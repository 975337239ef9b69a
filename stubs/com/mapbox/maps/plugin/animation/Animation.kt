/*
 * Stand-in for the Mapbox Maps v11 camera animation plugin (com.mapbox.maps.plugin.animation, not
 * served here): the stand-in renderer draws no frames, so an eased move sets the camera at once.
 */
package com.mapbox.maps.plugin.animation

import com.mapbox.common.Cancelable
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

class MapAnimationOptions private constructor(val duration: Long?) {
    class Builder {
        private var duration: Long? = null
        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }

    companion object {
        fun mapAnimationOptions(block: Builder.() -> Unit): MapAnimationOptions = Builder().apply(block).build()
    }
}

fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null): Cancelable {
    setCamera(cameraOptions)
    return Cancelable { }
}
