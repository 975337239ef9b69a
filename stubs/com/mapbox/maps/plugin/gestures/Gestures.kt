/*
 * Stand-in for the Mapbox Maps v11 gestures plugin (com.mapbox.maps.plugin.gestures, not served
 * here): it keeps the map's click and move listeners, which MapboxMap.click and pan call.
 */
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

class GesturesPlugin {
    /**
     * Neither flag is read in this stub: pan() moves the camera and calls the move listeners even
     * with scrollEnabled false, unlike the public plugin.
     */
    var rotateEnabled: Boolean = true
    var scrollEnabled: Boolean = true
    internal val clickListeners = mutableListOf<OnMapClickListener>()
    internal val moveListeners = mutableListOf<OnMoveListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }
    fun removeOnMapClickListener(listener: OnMapClickListener) { clickListeners.remove(listener) }
    fun addOnMoveListener(listener: OnMoveListener) { moveListeners.add(listener) }
    fun removeOnMoveListener(listener: OnMoveListener) { moveListeners.remove(listener) }
}

val MapView.gestures: GesturesPlugin get() = mapboxMap.gestures

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) = gestures.addOnMapClickListener(listener)

fun MapboxMap.addOnMoveListener(listener: OnMoveListener) = gestures.addOnMoveListener(listener)
