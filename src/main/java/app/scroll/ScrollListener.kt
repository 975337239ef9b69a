package app.scroll

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Lifts [toolbar] (its elevation) while the list under it is scrolled away from its top. */
class ScrollListener(private val toolbar: View, private val activity: Activity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        toolbar.elevation = if (recyclerView.canScrollVertically(-1)) 4 * activity.resources.displayMetrics.density else 0f
    }
}
