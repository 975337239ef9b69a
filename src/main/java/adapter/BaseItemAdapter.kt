package adapter

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject

/**
 * A list's rows; a new list is diffed against the shown one by [areItemsTheSame] and
 * [areContentsTheSame]. A row's view holder sends its item to [itemClicks] on a tap.
 */
abstract class BaseItemAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<T>? = null
    private val clicks = PublishSubject.create<T>()

    abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    /** How many rows the list takes. */
    open fun countItems(items: List<T>?): Int = items?.size ?: 0

    override fun getItemCount(): Int = countItems(items)

    fun currentItems(): List<T>? = items

    fun itemClicks(): PublishSubject<T> = clicks

    /** The flags that decide the rows changed: every row is bound again. */
    @Suppress("NotifyDataSetChanged")
    fun notifyUpdates() = notifyDataSetChanged()

    fun setItems(newItems: List<T>) {
        val old = items
        items = newItems
        if (old.isNullOrEmpty() || newItems.isEmpty()) {
            notifyUpdates()
            return
        }
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = areItemsTheSame(old[oldPosition], newItems[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = areContentsTheSame(old[oldPosition], newItems[newPosition])
        }).dispatchUpdatesTo(this)
    }
}
