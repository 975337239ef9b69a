/*
 * A vertical card that inflates its binding into itself and gives the RecyclerView a linear layout
 * manager. Assigning [adapter] subscribes to its item clicks when it is a BaseItemAdapter and
 * forwards each click to the listener current at that moment. [setItems] keeps the full list in
 * allItems and hands it to the adapter; [filter] shows either that list or what [filterItems]
 * keeps of it, so the full list survives every filter. Items reach only the adapter assigned when
 * setItems or filter runs; an adapter assigned later gets nothing until one of them is called
 * again.
 */
package picker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseItemAdapter
import app.binding.ViewCardPickerBinding
import app.picker.ItemPicker
import io.reactivex.disposables.Disposable

/**
 * A titled card listing choices (zones, vehicles, spaces) through its adapter; a tap on one tells
 * the listener. [filter] narrows the list to what [filterItems] keeps of the typed text.
 */
abstract class BaseCardPicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val viewCardPickerBinding = ViewCardPickerBinding.inflate(LayoutInflater.from(context), this)

    private var itemListener: ItemPicker.PickerItemCallback<*>? = null
    private var clicks: Disposable? = null
    private var allItems: List<*> = emptyList<Any>()

    /** Only the typed text itself matches, not the items that contain it. */
    var exactMatchOnly = false

    val listener: ItemPicker.PickerItemCallback<*>? get() = itemListener

    var adapter: RecyclerView.Adapter<*>? = null
        set(value) {
            field = value
            // Ends the old adapter's click stream so a replaced adapter no longer reaches the
            // listener; a null or non-BaseItemAdapter value leaves clicks null.
            clicks?.dispose()
            // itemListener is read on each click, so a listener set after the adapter still gets
            // its clicks; the cast assumes it takes the adapter's item type.
            @Suppress("UNCHECKED_CAST")
            clicks = (value as? BaseItemAdapter<Any?>)?.itemClicks()?.subscribe { item ->
                (itemListener as ItemPicker.PickerItemCallback<Any?>?)?.onItemSelected(item)
            }
        }

    var title: CharSequence?
        get() = viewCardPickerBinding.titleText.text
        set(value) { viewCardPickerBinding.titleText.text = value }

    init {
        orientation = VERTICAL
        viewCardPickerBinding.recyclerView.layoutManager = LinearLayoutManager(context)
    }

    fun setListener(listener: ItemPicker.PickerItemCallback<*>?) {
        itemListener = listener
    }

    open fun setItems(items: List<*>) {
        allItems = items
        show(items)
    }

    /**
     * The default keeps every item, so filter shows the full list unless a subclass narrows it.
     */
    open fun filterItems(items: List<*>?, filterText: String?): List<*>? = items

    fun filter(text: String?) {
        // Null or empty text restores allItems; a null from filterItems shows an empty list, e.g.
        // filter("ab") with filterItems returning null clears the rows.
        show(if (text.isNullOrEmpty()) allItems else filterItems(allItems, text).orEmpty())
    }

    @Suppress("UNCHECKED_CAST")
    private fun show(items: List<*>) {
        (adapter as? BaseItemAdapter<Any?>)?.setItems(items)
    }
}
