package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** A thin indeterminate progress bar over a scene, shown while its step loads. */
class LoaderBar(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    init {
        isIndeterminate = true
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }
}
