/*
 * Binds zones into rows showing the zone's number, its name and a third line. The third line is
 * either a charger count or a distance, with units chosen by locale. setZones hands the list to
 * the diffing base adapter, while setEvOnly switches every row between the two modes. A tap emits
 * the row's zone on the adapter's subject.
 */
package app.ui.findparking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.format.formatDistanceImperial
import app.format.formatDistanceMetric
import app.format.getCurrentLocale
import io.parking.core.R
import io.parking.core.data.zone.Zone
import ui.base.DiffListAdapter
import java.util.Locale

/**
 * The nearby zones list: each row shows the zone's number, name and distance (in EV-only mode its
 * number of chargers instead); a tap emits the zone on [observable].
 */
class ZonesViewAdapter(val defaultSearchText: String) :
    DiffListAdapter<Zone, ZonesViewAdapter.ZoneViewHolder>(DIFF_CALLBACK) {

    private var evOnly = false

    fun setEvOnly(evOnly: Boolean) {
        // Redraws only on a real change. Every row must rebind, because the mode changes what each
        // third line shows while the diff callback sees no change in the zones.
        if (this.evOnly != evOnly) {
            this.evOnly = evOnly
            notifyDataSetChanged()
        }
    }

    fun setZones(zones: List<Zone>) = submitList(zones)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder =
        ZoneViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_nearby_zone, parent, false))

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val zone = getItem(position)
        val context = holder.itemView.context
        holder.number.text = zone.number
        holder.name.text = zone.name
        holder.distance.text = if (evOnly) {
            // A zone whose charging ports list is null shows a count of 0.
            context.getString(R.string.ps_zone_chargers, zone.chargingPorts?.size ?: 0)
        } else if (getCurrentLocale(context).country == Locale.US.country) {
            zone.distance.formatDistanceImperial()
        } else {
            zone.distance.formatDistanceMetric()
        }
        holder.itemView.setOnClickListener { subject.onNext(zone) }
    }

    class ZoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById<TextView>(R.id.zone_number_text)!!
        val name: TextView = view.findViewById<TextView>(R.id.zone_name_text)!!
        val distance: TextView = view.findViewById<TextView>(R.id.zone_distance_text)!!
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Zone>() {
            // Zones match by id and are rebound when any compared field differs.
            override fun areItemsTheSame(oldItem: Zone, newItem: Zone) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Zone, newItem: Zone) = oldItem == newItem
        }
    }
}
