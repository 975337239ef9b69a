/*
 * Shows a zone's spaces as cards and lets the user pick one. updateSpaces sets the adapter's bold
 * flag and hands the list to the base picker. filterItems decides which spaces stay for a typed
 * text. SpaceAdapter draws each space's number and sends the tapped space out on its item click
 * stream.
 */
package io.parking.core.ui.widgets.picker.space

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseItemAdapter
import app.binding.CardItemBinding
import io.parking.core.data.space.Space
import picker.BaseCardPicker

/** A zone's spaces as a card list; a tap picks one, typed digits narrow it to the spaces they start. */
class SpacePicker(context: Context, attrs: AttributeSet?) : BaseCardPicker(context, attrs) {

    /**
     * One adapter instance serves both the picker and its recycler view.
     */
    private val spaceAdapter = SpaceAdapter()

    init {
        // Assigned in both places so that the list drawn and the picker's own handling use the
        // same adapter.
        adapter = spaceAdapter
        viewCardPickerBinding.recyclerView.adapter = spaceAdapter
    }

    /** Shows a longer list of the zone's spaces; a commercial zone's in bold. */
    fun updateSpaces(spaces: List<Space>?, isCommercial: Boolean) {
        // Set before the items so that rows bound for the new list read the new value.
        spaceAdapter.bold = isCommercial
        // A null list shows as empty.
        setItems(spaces.orEmpty())
    }

    /**
     * Keeps spaces whose number starts with the text, case-sensitively. For example, "12" keeps
     * "12" and "120" but not "312". A null text keeps nothing, a space without a number never
     * matches, and null items give null.
     */
    override fun filterItems(items: List<*>?, filterText: String?): List<*>? =
        items?.filter { filterText != null && (it as Space).number?.startsWith(filterText) == true }

    private class SpaceAdapter : BaseItemAdapter<Space>() {
        var bold = false

        /**
         * Rows are matched by id, and a matched row is redrawn only when the spaces are not equal.
         */
        override fun areItemsTheSame(oldItem: Space, newItem: Space) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Space, newItem: Space) = oldItem == newItem

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = CardItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return object : RecyclerView.ViewHolder(binding.root) {}.apply {
                // The position is read at tap time, and getOrNull drops taps on a stale position,
                // such as -1 while the list changes, instead of throwing.
                itemView.setOnClickListener { currentItems()?.getOrNull(bindingAdapterPosition)?.let { itemClicks().onNext(it) } }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            CardItemBinding.bind(holder.itemView).textView.apply {
                // Assumes the adapter holds a list whenever a row is bound; otherwise the !!
                // throws.
                text = currentItems()!![position].number
                setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }
}
