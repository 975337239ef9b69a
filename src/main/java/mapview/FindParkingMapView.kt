package mapview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView

/**
 * The find-parking map. It sits in the tab pager, so a touch that starts on the map keeps its
 * gesture: the pager is asked not to take it as a page swipe.
 */
class FindParkingMapView(context: Context, mapInitOptions: MapInitOptions) : MapView(context, mapInitOptions) {

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(event)
    }
}
