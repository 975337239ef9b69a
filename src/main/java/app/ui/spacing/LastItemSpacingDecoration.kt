/*
 * Adds right spacing in pixels only to the adapter's final item; all other items keep zero
 * offsets.
 */
package app.ui.spacing

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

// Adds right spacing only after the last item.
class LastItemSpacingDecoration(
    private val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With 5 items, only position 4 equals itemCount - 1.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.right = spacing
        }
    }
}
