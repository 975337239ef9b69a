/*
 * Gates nested scrolls on an app bar: a scroll start goes to the standard app bar behavior unless
 * a condition is present and refuses it.
 */
package io.parking.core.ui.behaviors

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class AppBarLayoutNestedScrollingBehavior : AppBarLayout.Behavior() {

    // Decides whether the app bar may take part in a nested scroll.
    interface ScrollCondition {
        fun canScroll(): Boolean
    }

    private lateinit var scrollCondition: ScrollCondition

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean {
        // The isInitialized check lets an unset condition allow scrolling instead of throwing on
        // the lateinit read.
        if (!::scrollCondition.isInitialized || scrollCondition.canScroll()) {
            return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
        }
        return false
    }
}
