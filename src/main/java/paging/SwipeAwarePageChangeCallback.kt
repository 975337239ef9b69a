package paging

import androidx.viewpager2.widget.ViewPager2

/**
 * A page-change callback that tells whether the page now selected was reached by the user's swipe
 * (a drag) rather than set by the code.
 */
open class SwipeAwarePageChangeCallback : ViewPager2.OnPageChangeCallback() {

    private var dragging = false
    private var swipe = false

    override fun onPageScrollStateChanged(state: Int) {
        when (state) {
            ViewPager2.SCROLL_STATE_DRAGGING -> dragging = true
            ViewPager2.SCROLL_STATE_IDLE -> dragging = false
        }
    }

    override fun onPageSelected(position: Int) {
        swipe = dragging
    }

    fun isSwipe(): Boolean = swipe
}
