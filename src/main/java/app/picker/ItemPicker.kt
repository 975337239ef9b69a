package app.picker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of choices of which at most one is selected. A tap selects a choice, or clears it when it
 * was already selected; the callback hears both.
 */
abstract class ItemPicker<T>(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface PickerItemCallback<T> {
        fun onItemSelected(item: T)
        fun onSelectionCleared()
    }

    private var items: List<T> = emptyList()
    private var callback: PickerItemCallback<T>? = null
    var selectedIndex = -1
        private set

    init {
        orientation = HORIZONTAL
    }

    /** The text a choice shows. */
    abstract fun labelOf(item: T): String

    fun setListener(callback: PickerItemCallback<T>) {
        this.callback = callback
    }

    protected fun showItems(items: List<T>) {
        this.items = items
        removeAllViews()
        items.forEachIndexed { index, item ->
            addView(TextView(context).apply {
                text = labelOf(item)
                setPadding(24, 16, 24, 16)
                setOnClickListener { onTapped(index) }
            })
        }
        selectedIndex = -1
    }

    private fun onTapped(index: Int) {
        if (index == selectedIndex) {
            showSelected(-1)
            callback?.onSelectionCleared()
        } else {
            showSelected(index)
            callback?.onItemSelected(items[index])
        }
    }

    /** Marks the choice at [index] selected (-1: none) without telling the callback. */
    fun selectItem(index: Int) = showSelected(if (index in items.indices) index else -1)

    protected fun indexOfFirst(predicate: (T) -> Boolean) = items.indexOfFirst(predicate)

    private fun showSelected(index: Int) {
        selectedIndex = index
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
    }

    protected fun choiceViews(): List<View> = (0 until childCount).map { getChildAt(it) }
}
