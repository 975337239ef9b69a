package app.ui.spacing

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

// Adds right spacing after every item except the last one.
class TrailingSpacingDecoration(
    private val spacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // With 3 items, positions 0 and 1 get spacing; NO_POSITION (-1) also passes.
        if (parent.getChildAdapterPosition(view) < state.itemCount - 1) {
            outRect.right = spacing
        }
    }
}
