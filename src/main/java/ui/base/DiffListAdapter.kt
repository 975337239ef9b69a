/*
 * Serves as a RecyclerView adapter whose items come from an AsyncListDiffer. It can keep offset
 * leading positions in front of those items. OffsetUpdateCallback shifts each change the differ
 * reports by offset, and getItem and getItemCount apply the same shift, so differ indexes and
 * adapter positions stay consistent. Subclasses send item actions through subject, and outside
 * code observes them.
 */
package ui.base

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import subject.ActionSubject

/**
 * offset counts the leading adapter positions that are not list items.
 */
abstract class DiffListAdapter<T, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>,
    private val offset: Int = 0,
) : RecyclerView.Adapter<VH>() {
    protected val subject = ActionSubject.create<T>()
    val observable: Observable<T> = subject

    /**
     * The differ is created on first use, the first call to getItem, submitList or getItemCount.
     */
    private val differLazy = lazy {
        AsyncListDiffer<T>(
            OffsetUpdateCallback(this@DiffListAdapter, offset),
            AsyncDifferConfig.Builder(diffCallback).build(),
        )
    }
    private val differ by differLazy

    /**
     * With offset 1, position 3 reads list index 2. A position below offset gives a negative
     * index, which throws.
     */
    fun getItem(position: Int): T {
        return differ.currentList[position - offset]
    }

    /**
     * The diff runs off the main thread, and a null list clears every item.
     */
    open fun submitList(list: List<T>?) {
        differ.submitList(list)
    }

    /**
     * Five items with offset 1 give a count of 6.
     */
    override fun getItemCount(): Int {
        return differ.currentList.count() + offset
    }

    // Shifts positions reported by the differ by the adapter's leading offset
    private class OffsetUpdateCallback(
        private val adapter: RecyclerView.Adapter<*>,
        private val offset: Int,
    ) : ListUpdateCallback {
        /**
         * With offset 2, an insert the differ reports at 0 is notified at adapter position 2.
         */
        fun toAdapterPosition(position: Int) = position + offset

        override fun onInserted(position: Int, count: Int) {
            adapter.notifyItemRangeInserted(toAdapterPosition(position), count)
        }

        override fun onRemoved(position: Int, count: Int) {
            adapter.notifyItemRangeRemoved(toAdapterPosition(position), count)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            adapter.notifyItemRangeChanged(toAdapterPosition(position), count, payload)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            adapter.notifyItemMoved(toAdapterPosition(fromPosition), toAdapterPosition(toPosition))
        }
    }
}
