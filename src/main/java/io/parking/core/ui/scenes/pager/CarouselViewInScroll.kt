/*
 * RecyclerView for a carousel placed inside a scrolling parent, deciding on each gesture whether
 * the parent may steal horizontal moves.
 */
package io.parking.core.ui.scenes.pager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class CarouselViewInScroll(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    companion object

    /**
     * Set on ACTION_DOWN and read on every later ACTION_MOVE of the same gesture.
     */
    private var touchInCenter = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Gestures starting away from the outer 5% edges keep the parent from intercepting moves
                touchInCenter = ev.x > width * 0.05 && ev.x < width * 0.95
            }
            MotionEvent.ACTION_MOVE -> {
                // With width 1000, a down at x=30 sets false, so the parent may intercept; a down
                // at x=500 blocks it.
                this.parent.requestDisallowInterceptTouchEvent(touchInCenter)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
