/*
 * Lists rate shortcuts and highlights the ones whose duration equals the selected duration.
 * selectedDuration is the source of truth, while selectedIndex remembers the highlighted row so
 * that a change only notifies the old and new rows. Clicks are pushed to clickSubject, and list
 * diffing treats equal shortcuts with the same duration as unchanged.
 */
package ui.rate

import adapter.BaseListAdapter
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.binding.ShortcutItemBinding
import io.parking.core.R
import io.parking.core.data.rate.Rate.Shortcut

class ShortcutAdapter(
    private val context: Context
) : BaseListAdapter<Shortcut, Shortcut>() {

    private var selectedDuration: Long? = null
    /**
     * Starts at 0, so the first selection change also rebinds row 0.
     */
    private var selectedIndex: Int? = 0


    override fun areItemsTheSame(oldItem: Shortcut, newItem: Shortcut): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Shortcut, newItem: Shortcut): Boolean {
        return oldItem.duration == newItem.duration
    }

    /**
     * Clearing selectedIndex first makes updateSelection see no previous row, so only the row
     * matching the still-kept selectedDuration is notified.
     */
    fun resetSelection() {
        selectedIndex = null
        updateSelection()
    }

    private fun updateSelection() {
        if (selectedIndex == null) {
            ensureList()
        }

        val prevSelectedIndex = selectedIndex
        selectedIndex = null
        // A later match overwrites an earlier one, so with duplicate durations the last index
        // wins; styleItem still highlights every matching row when it is bound.
        currentList?.forEachIndexed { index, rate ->
            if (rate.duration == selectedDuration) {
                selectedIndex = index
            }
        }
        // Example: with row 2 highlighted and a new duration matching row 0, rows 2 and 0 are
        // notified; if nothing matches, only row 2 is rebound.
        if (prevSelectedIndex != selectedIndex) {
            if (prevSelectedIndex != null) notifyItemChanged(prevSelectedIndex!!)
            if (selectedIndex != null) notifyItemChanged(selectedIndex!!)
        }
    }

    /**
     * Selected rows get a defaultColor tint with black text; other rows drop the tint and use
     * defaultColor for their text.
     */
    private fun styleItem(binding: ShortcutItemBinding, item: Shortcut) {
        if (item.duration == selectedDuration) {
            binding.shortcutView.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, defaultColor))
            binding.shortcutView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
        } else {
            binding.shortcutView.backgroundTintList = null
            binding.shortcutView.setTextColor(ContextCompat.getColor(context, defaultColor))
        }
    }

    fun setSelectedDuration(duration: Long?) {
        if (selectedDuration != duration) {
            selectedDuration = duration
            updateSelection()

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortcutViewHolder {
        val binding = ShortcutItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ShortcutViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Positions outside the current list are left unbound.
        val item = currentList?.getOrNull(position) ?: return
        if (holder is ShortcutViewHolder) {
            holder.bind(item)
        }
    }

    inner class ShortcutViewHolder(
        private val binding: ShortcutItemBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: Shortcut) {
            // The listener is set on every bind so that a recycled view emits the shortcut it now
            // shows.
            binding.root.setOnClickListener {
                clickSubject.onNext(item)
            }
            binding.shortcutView.text = item.label
            styleItem(binding, item)
        }
    }
}
