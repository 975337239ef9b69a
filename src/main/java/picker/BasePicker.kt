package picker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of items to pick from: the view holds the layout its `android:layout` attribute names,
 * whose RecyclerView shows [adapter]; a tap on an item goes to [listener].
 */
abstract class BasePicker<T, A : BasePicker.Adapter<T>, L : BasePicker.Listener<in T>>(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    interface Listener<T> {
        fun onItemSelected(item: T)
    }

    /** The items' rows; a tap on one is handed to [onItemClick]. */
    abstract class Adapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<T> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        var onItemClick: ((T) -> Unit)? = null

        override fun getItemCount(): Int = items.size
    }

    var listener: L? = null

    var adapter: A? = null
        set(value) {
            field = value
            value?.onItemClick = { listener?.onItemSelected(it) }
        }

    init {
        val layout = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "layout", 0)
        if (layout != 0) View.inflate(context, layout, this)
    }

    /** The view [id] of the picker's layout. */
    abstract fun it(id: Int): View?

    fun setItems(items: List<T>) {
        adapter?.items = items
    }
}
