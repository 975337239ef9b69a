package ui.base

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.r_2
import subject.ActionSubject

/**
 * offset counts leading adapter rows that have no list item. With offset 1 and 3 items,
 * getItemCount is 4 and getItem(1) returns list[0].
 */
abstract class DiffListAdapter<T, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>,
    private val offset: Int = 0,
) : RecyclerView.Adapter<VH>() {
    protected val subject = ActionSubject.create<T>()
    val observable: r_2<T> = subject

    /**
     * Created lazily, so this adapter is fully constructed before it is handed to the callback.
     */
    private val differLazy = lazy {
        AsyncListDiffer<T>(
            OffsetUpdateCallback(this@DiffListAdapter, offset),
            AsyncDifferConfig.Builder(diffCallback).build(),
        )
    }
    private val differ by differLazy

    fun getItem(position: Int): T {
        // A position below offset gives a negative index, which the list rejects.
        return differ.currentList[position - offset]
    }

    open fun submitList(list: List<T>) {
        differ.submitList(list)
    }

    override fun getItemCount(): Int {
        return differ.currentList.count() + offset
    }

    // Shifts positions reported by the differ by the adapter's leading offset
    private class OffsetUpdateCallback(
        private val adapter: RecyclerView.Adapter<*>,
        private val offset: Int,
    ) : ListUpdateCallback {
        /**
         * With offset 2, differ position 0 becomes adapter position 2.
         */
        fun toAdapterPosition(position: Int) = position + offset

        override fun a(position: Int, count: Int) {
            adapter.q(toAdapterPosition(position), count)
        }

        override fun b(position: Int, count: Int) {
            adapter.r(toAdapterPosition(position), count)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            adapter.notifyItemRangeChanged(toAdapterPosition(position), count, payload)
        }

        /**
         * Both ends of a move are shifted by offset.
         */
        override fun d(fromPosition: Int, toPosition: Int) {
            adapter.o(toAdapterPosition(fromPosition), toAdapterPosition(toPosition))
        }
    }
}
