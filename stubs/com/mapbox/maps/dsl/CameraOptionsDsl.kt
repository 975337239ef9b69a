/* Stand-in for the Mapbox Maps v11 camera DSL (com.mapbox.maps.dsl.cameraOptions, not served here). */
package com.mapbox.maps.dsl

import com.mapbox.maps.CameraOptions

fun cameraOptions(block: CameraOptions.Builder.() -> Unit): CameraOptions = CameraOptions.Builder().apply(block).build()
