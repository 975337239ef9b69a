package app.view

import android.view.View

/** Dims the view to [alpha] (a disabled row's icon). */
fun View.applyAlpha(alpha: Float) {
    this.alpha = alpha
}

/** Shows the view at full opacity again. */
fun View.resetAlpha() {
    alpha = 1f
}
