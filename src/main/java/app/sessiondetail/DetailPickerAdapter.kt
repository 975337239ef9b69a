/*
 * Binds a list of Item values to tiles inflated from one layout and reports taps through a
 * subject. setItems replaces the whole list and redraws every tile. onBindViewHolder fills the
 * icon, title and subtitle, and turns a disabled item into a dimmed tile whose click is dropped.
 */
package app.sessiondetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The session's action tiles in a row (add time, stop, receipts, save...); itemClicks gives each tap on an enabled one. */
class DetailPickerAdapter : RecyclerView.Adapter<DetailPickerAdapter.ViewHolder>() {

    data class Item(
        @DrawableRes val icon: Int,
        val title: String,
        val subtitle: String,
        val type: Type,
        val disabled: Boolean = false,
        val showArrow: Boolean = false
    ) {
        enum class Type {
            ADD_TIME, SMS_ALERTS, STOP_PARKING, CURBSIDE_SOS, SET_UP_RECEIPTS, EXPORT_RECEIPTS,
            SAVE_SESSION, REMOVE_SESSION, UPDATE_FUNDING_SOURCE, QR_CODE, MANAGE_WALLET
        }
    }

    /**
     * Carries the item as it was bound when the tile was tapped.
     */
    class ItemClick(val item: Item)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<Item> = emptyList()
    /**
     * A PublishSubject keeps no past clicks, so a subscriber hears only taps made after it
     * subscribes.
     */
    private val clicks = PublishSubject.create<ItemClick>()

    fun setItems(items: List<Item>) {
        this.items = items
        /**
         * Every tile is redrawn because no diff is computed.
         */
        notifyDataSetChanged()
    }

    fun itemClicks(): Observable<ItemClick> = clicks

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.detail_picker_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // The !! asserts that the layout has these ids; a layout missing one throws here.
        view.findViewById<ImageView>(R.id.icon)!!.setImageResource(item.icon)
        view.findViewById<TextView>(R.id.title)!!.text = if (item.showArrow) "${item.title} ›" else item.title
        view.findViewById<TextView>(R.id.subtitle)!!.apply {
            text = item.subtitle
            // An empty subtitle is hidden, so the title stands alone; for example, a subtitle of
            // "" gives GONE.
            visibility = if (item.subtitle.isEmpty()) View.GONE else View.VISIBLE
        }
        view.isEnabled = !item.disabled
        view.alpha = if (item.disabled) 0.4f else 1f
        // The click is dropped for a disabled item here as well as by isEnabled. Each bind sets a
        // new listener holding this position's item, so a recycled view reports the item it now
        // shows.
        view.setOnClickListener { if (!item.disabled) clicks.onNext(ItemClick(item)) }
    }
}
