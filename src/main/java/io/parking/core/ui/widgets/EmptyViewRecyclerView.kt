package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that gives its place to [emptyView] while its adapter has no items.
 */
class EmptyViewRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {

    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkIfEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkIfEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkIfEmpty()
    }

    /**
     * Shown, with the list hidden, while the adapter has no items.
     */
    var emptyView: View? = null
        @JvmName("assignEmptyView") set(value) {
            field = value
            checkIfEmpty()
        }

    /**
     * Same as setting [emptyView].
     */
    fun setEmptyView(view: View?) {
        emptyView = view
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkIfEmpty()
    }

    /**
     * Shows the empty view instead of the list if the adapter has no items, the list otherwise.
     * Does nothing before an adapter and an empty view are both set.
     */
    fun checkIfEmpty() {
        val empty = emptyView ?: return
        val itemCount = adapter?.itemCount ?: return
        empty.visibility = if (itemCount == 0) VISIBLE else GONE
        visibility = if (itemCount == 0) GONE else VISIBLE
    }
}
