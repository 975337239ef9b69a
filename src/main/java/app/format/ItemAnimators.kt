/*
 * Builds an AnimatedItemAnimator with a slight overshoot (tension 0.5) and 300 ms change
 * animations.
 */
package app.format

import android.view.animation.OvershootInterpolator
import androidx.recyclerview.widget.RecyclerView
import animators.AnimatedItemAnimator

fun createItemAnimator(): RecyclerView.ItemAnimator {
    return AnimatedItemAnimator().apply {
        setInterpolator(OvershootInterpolator(.5f))
        changeDuration = 300L
    }
}
