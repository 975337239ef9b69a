/*
 * Backs the zone picker list, turning picker items into four kinds of row: nearby zone cards,
 * recent zones, a no-results message and a location prompt. getItemViewType picks the row kind
 * from the adapter's flags first and from the item list second, and onCreateViewHolder maps that
 * ordinal back to a holder. The owning picker pushes location, phrase and recent-zone state
 * through the setters. Zone, recent and empty rows send taps into itemClicks(), while the location
 * button goes to the registered LocationRequestListener.
 */
package io.parking.core.ui.widgets.picker.zone

import adapter.BaseItemAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardItemBinding
import app.binding.LocationRequestBinding
import app.binding.PickerEmptyBinding
import app.binding.RecentZonePickerItemBinding
import app.format.setAccessibilityRole
import io.parking.core.R
import io.parking.core.data.zone.Zone

class ZoneAdapter : BaseItemAdapter<ZoneAdapter.Item>() {

    private var requestListener: LocationRequestListener? = null
    /**
     * Read only by getItemViewType: with nearby on and location off, an empty list here turns
     * every row into the location prompt.
     */
    private var recentZones = emptyList<Zone>()
    private var locationEnabled = false
    private var locationPermissionEnabled = false
    private var nearbyEnabled = true
    /**
     * Matched against the near string when zone rows bind, and inserted into the empty-row
     * message.
     */
    private var locationPhrase = ""
    private var zoneEntryText = ""

    // Diff callback
    override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem.zone?.id == newItem.zone?.id
    }

    override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem.zone?.id == newItem.zone?.id
    }

    /**
     * An empty list still yields one row so the no-results or location prompt can show; a null
     * list yields none.
     */
    override fun countItems(items: List<Item>?) = when {
        items == null -> 0
        items.isEmpty() -> 1
        else -> items.size
    }

    fun isLocationPermissionEnabled() = locationPermissionEnabled

    fun getLocationPhrase() = locationPhrase

    fun getZoneEntryText() = zoneEntryText

    /**
     * Called by the location prompt's button, and does nothing until setRequestListener has run.
     */
    fun notifyLocationRequested() {
        requestListener?.onLocationRequested()
    }

    fun setRequestListener(listener: LocationRequestListener) {
        this.requestListener = listener
    }

    /**
     * The three flag setters that drive getItemViewType call notifyUpdates. The phrase,
     * recent-zone and entry-text setters do not, so their values reach only rows bound later.
     */
    fun setLocationEnabled(value: Boolean) {
        locationEnabled = value
        notifyUpdates()
    }

    fun setLocationPermissionEnabled(value: Boolean) {
        locationPermissionEnabled = value
        notifyUpdates()
    }

    fun setLocationPhrase(value: String) {
        locationPhrase = value
    }

    fun setNearbyEnabled(value: Boolean) {
        nearbyEnabled = value
        notifyUpdates()
    }

    fun setRecentZones(value: List<Zone>) {
        recentZones = value
    }

    fun setZoneEntryText(value: String) {
        zoneEntryText = value
    }


    /**
     * The location check ignores the list, so with nearby on, location off and no recent zones
     * every position shows the prompt. Otherwise an empty list gives the no-results row, and any
     * other list lets each item's own type decide. The ordinal is what onCreateViewHolder matches.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            nearbyEnabled && !locationEnabled && recentZones.isEmpty() -> ItemType.TYPE_LOCATION_DISABLED
            currentItems()?.isEmpty() == true  -> ItemType.TYPE_NO_NEARBY
            else -> currentItems()!![position].type
        }.ordinal
    }


    /**
     * The placeholder rows bind from adapter state alone; zone and recent rows look up their item
     * by position and skip binding if there is none.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EmptyViewHolder -> holder.bind()
            is LocationDisabledViewHolder -> holder.bind()
            is ZoneViewHolder -> currentItems()?.get(position)?.let {
                holder.bind(it)
            }
            is RecentZoneViewHolder -> currentItems()?.get(position)?.let {
                holder.bind(it)
            }
        }
    }

    /**
     * TYPE_NEARBY has no branch of its own and falls to the else branch, as does any other
     * ordinal, giving a zone card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        ItemType.TYPE_LOCATION_DISABLED.ordinal -> LocationDisabledViewHolder(
            LocationRequestBinding.inflate(
                LayoutInflater.from(
                parent.context
            ), parent, false))
        ItemType.TYPE_NO_NEARBY.ordinal ->  EmptyViewHolder(
            PickerEmptyBinding.inflate(
            LayoutInflater.from(parent.context), parent, false))
        ItemType.TYPE_RECENT.ordinal -> RecentZoneViewHolder(
            RecentZonePickerItemBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ), parent, false))
        else ->  ZoneViewHolder(
            CardItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false))
    }

    /**
     * Ordinals double as view types, so reordering these constants changes the ids
     * onCreateViewHolder sees.
     */
    enum class ItemType { TYPE_NO_NEARBY, TYPE_NEARBY, TYPE_LOCATION_DISABLED, TYPE_RECENT }

    inner class ZoneViewHolder(private val binding: CardItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private lateinit var boundItem: Item

        init {
            // boundItem is lateinit, so a tap reaching this holder before bind has run would
            // throw.
            itemView.setOnClickListener { item ->
                itemClicks().onNext(boundItem)
            }
        }

        fun bind(item: Item) {
            binding.root.contentDescription =
                with(binding.root.context) {
                    // Case-insensitive prefix check: a phrase beginning with the near string gets
                    // the near-zone description, and anything else gets the generic one, both
                    // filled with the zone number.
                    if (getLocationPhrase()
                            .startsWith(getString(R.string.zone_picker_near), true)) {
                        getString(R.string.zone_picker_accessibility_format_near_zone, item.zone?.number)
                    } else {
                        getString(R.string.zone_picker_accessibility_format, item.zone?.number)
                    }
                }

            binding.root.setAccessibilityRole("button")

            binding.textView.text = item.zone?.number
            this@ZoneViewHolder.boundItem = item
        }
    }

    /**
     * Same tap and description handling as ZoneViewHolder, bound to the recent-zone layout.
     */
    inner class RecentZoneViewHolder(private val binding: RecentZonePickerItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private lateinit var boundItem: Item

        init {
            itemView.setOnClickListener { item ->
                itemClicks().onNext(boundItem)
            }
        }

        fun bind(item: Item) {
            binding.textView.text = item.zone?.number

            binding.root.contentDescription =
                with(binding.root.context) {
                    if (getLocationPhrase()

                            .startsWith(getString(R.string.zone_picker_near), true)) {
                        getString(R.string.zone_picker_accessibility_format_near_zone, item.zone?.number)
                    } else {
                        getString(R.string.zone_picker_accessibility_format, item.zone?.number)
                    }
                }

            binding.root.setAccessibilityRole("button")

            this@RecentZoneViewHolder.boundItem = item
        }
    }

    inner class EmptyViewHolder(private val binding: PickerEmptyBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private lateinit var boundItem: Item
        init {
            itemView.setOnClickListener { item ->
                itemClicks().onNext(boundItem)
            }
        }

        /**
         * The message combines the current phrase and entry text, and a tap emits a no-nearby item
         * whose noResultsZone carries that entry text.
         */
        fun bind() {
            binding.textView.text = itemView.context?.getString(
                R.string.zone_picker_empty_format,
                getLocationPhrase(),
                getZoneEntryText()
            )

            boundItem = Item(
                ItemType.TYPE_NO_NEARBY,
                noResultsZone = getZoneEntryText()
            )
        }
    }

    inner class LocationDisabledViewHolder(private val binding: LocationRequestBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.locationNotEnabledButton.setOnClickListener { view ->
                notifyLocationRequested()
            }
        }

        // This is refreshed on every bind, so permission changes reach holders that already exist.
        fun bind() {
            binding.locationNotEnabledButton.visibility =
                if (!isLocationPermissionEnabled()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Placeholder rows carry no zone, and noResultsZone is filled only for the item built by
     * EmptyViewHolder.
     */
    data class Item(
        val type: ItemType,
        val zone: Zone? = null,
        val noResultsZone: String = ""
    )

    /**
     * Implemented by ZonePicker, which passes the request on to its PickerListener.
     */
    interface LocationRequestListener {
        fun onLocationRequested()
    }
}
