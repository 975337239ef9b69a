package adapter

import androidx.annotation.ColorRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import io.reactivex.subjects.PublishSubject

/**
 * A list of rows of [T], diffed when a new list comes; a row's tap sends a [C] to [clickSubject].
 * Rows are drawn in [defaultColor].
 */
abstract class BaseListAdapter<T, C> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var currentList: List<T>? = null
        private set

    val clickSubject: PublishSubject<C> = PublishSubject.create()

    @ColorRes
    var defaultColor: Int = R.color.colorPrimary

    abstract fun areItemsTheSame(oldItem: T, newItem: T): Boolean

    abstract fun areContentsTheSame(oldItem: T, newItem: T): Boolean

    override fun getItemCount(): Int = currentList?.size ?: 0

    /** Starts an empty list when none was given yet. */
    fun ensureList() {
        if (currentList == null) currentList = emptyList()
    }

    fun submitList(list: List<T>) {
        val old = currentList.orEmpty()
        currentList = list
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = list.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = areItemsTheSame(old[oldPosition], list[newPosition])
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = areContentsTheSame(old[oldPosition], list[newPosition])
        }).dispatchUpdatesTo(this)
    }
}
