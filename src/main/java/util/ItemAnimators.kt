package util

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/** The item animations of the app's lists. */
object ItemAnimators {
    fun create(): RecyclerView.ItemAnimator = DefaultItemAnimator()
}
