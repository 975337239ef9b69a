/*
 * Stand-in for Mapbox's gestures library (com.mapbox.android.gestures, not served here): the move
 * detector handed to move listeners, with how far the current move went in pixels.
 */
package com.mapbox.android.gestures

class MoveGestureDetector {
    var lastDistanceX: Float = 0f
    var lastDistanceY: Float = 0f
}
