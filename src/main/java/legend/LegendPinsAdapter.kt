package legend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.parking.core.R
import java.util.Locale

/**
 * The map legend: each kind of place with its pin and its title in the device's language (else
 * its first title, else its type). Shown dimmed until the map is active.
 */
class LegendPinsAdapter : RecyclerView.Adapter<LegendPinsAdapter.PinViewHolder>() {

    private var items: List<MapLegendPoi> = emptyList()
    private var active = false

    fun setItems(items: List<MapLegendPoi>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setActive(active: Boolean) {
        this.active = active
        notifyDataSetChanged()
    }

    /** Active once the map is ready; not yet known counts as not ready. */
    fun setMapReady(ready: Boolean?) = setActive(ready == true)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_legend_pin, parent, false) as TextView)

    override fun onBindViewHolder(holder: PinViewHolder, position: Int) {
        val poi = items[position]
        val language = Locale.getDefault().language
        holder.text.text = (poi.titles.firstOrNull { it.localeIdentifier.startsWith(language) } ?: poi.titles.firstOrNull())?.title ?: poi.type
        holder.text.setCompoundDrawablesWithIntrinsicBounds(poi.iconRes, 0, 0, 0)
        holder.text.alpha = if (active) 1f else 0.5f
    }

    class PinViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
