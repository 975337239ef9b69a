/*
 * Keeps a horizontal drag on the first page for the page's own views instead of turning the page
 * while findParkingEnabled is set, by reporting them all as scrollable.
 */
package io.parking.core.ui.scenes.pager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    var findParkingEnabled: Boolean = false

    override fun canScroll(v: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return if (findParkingEnabled && currentItem == 0) {
            true
        } else super.canScroll(v, checkV, dx, x, y)

    }


}
