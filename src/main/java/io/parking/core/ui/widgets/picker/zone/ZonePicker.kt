/*
 * Hosts the zone list in the base card picker, wiring a ZoneAdapter into its recycler view and
 * receiving the adapter's location requests. Each state property stores its value and passes it on
 * to the adapter. Setting locationEnabled or recentZones also rebuilds the item list from the
 * nearby and recent zones. Filtering matches typed text against zone numbers, and location
 * requests from the prompt row go out through the picker's listener.
 */
package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import animators.AnimatedItemAnimator
import animators.PlainItemAnimator
import app.format.createItemAnimator
import app.picker.ItemPicker
import io.parking.core.R
import io.parking.core.config.AppPreferences
import io.parking.core.data.zone.Zone
import picker.BaseCardPicker

class ZonePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    BaseCardPicker(context, attrs), ZoneAdapter.LocationRequestListener {

    /**
     * Runs before the property initializers below, which is why the locationPhrase initializer can
     * already reach the adapter.
     */
    init {
        adapter = ZoneAdapter()

        (adapter as ZoneAdapter?)?.let {
            it.setRequestListener(this)
        }

        viewCardPickerBinding.recyclerView.adapter = adapter

        viewCardPickerBinding.recyclerView.itemAnimator = createItemAnimator()
    }

    /**
     * Has no setter, so a new list shows only after locationEnabled or recentZones is set and the
     * items are rebuilt.
     */
    var nearbyZones: List<Zone> = emptyList()

    /**
     * A null name is ignored and leaves the adapter's entry text as it was.
     */
    fun setZoneEntryText(zoneName: String?) {
        zoneName?.let {
            (adapter as ZoneAdapter?)?.let { adp ->
                adp.setZoneEntryText(zoneName)
            }
        }
    }

    var locationPermissionEnabled: Boolean = false
        set(value) {
            field = value
            (adapter as ZoneAdapter?)?.setLocationPermissionEnabled(value)
        }

    /**
     * A property initializer skips the setter, so the initializer passes the default phrase to the
     * adapter itself.
     */
    var locationPhrase: String = AppPreferences(context).getDefaultSearchText(context)
        .also { (adapter as ZoneAdapter?)?.setLocationPhrase(it) }
        set(value) {
            field = value
            (adapter as ZoneAdapter?)?.setLocationPhrase(value)
        }

    var nearbyEnabled = true
        set(value) {
            field = value
            (adapter as ZoneAdapter?)?.setNearbyEnabled(value)
        }

    /**
     * The default true here is not passed on, so the adapter keeps its own false until this setter
     * first runs.
     */
    var locationEnabled = true
        set(value) {
            field = value
            (adapter as ZoneAdapter?)?.setLocationEnabled(value)
            updateItems()
        }

    // The setters by the names the zone entry calls them.
    @JvmName("applyLocationPhrase") fun setLocationPhrase(phrase: String) { locationPhrase = phrase }
    @JvmName("applyNearbyEnabled") fun setNearbyEnabled(enabled: Boolean) { nearbyEnabled = enabled }
    @JvmName("applyLocationPermissionEnabled") fun setLocationPermissionEnabled(enabled: Boolean) { locationPermissionEnabled = enabled }
    @JvmName("applyLocationEnabled") fun setLocationEnabled(enabled: Boolean) { locationEnabled = enabled }

    var recentZones: List<Zone> = emptyList()
        set(value) {
            field = value
            (adapter as ZoneAdapter?)?.setRecentZones(value)
            updateItems()
        }

    /**
     * With nearby off and both lists empty, the title changes and one no-nearby item is shown.
     * Otherwise, with nearby on, location off and two recent zones, the list is [location prompt,
     * recent, recent]. With location on, it is every nearby zone followed by every recent zone.
     */
    private fun updateItems() {
        if (!nearbyEnabled && nearbyZones.isEmpty() && recentZones.isEmpty()) {
            title = context.getString(R.string.zone_picker_no_nearby)

            setItems(listOf(ZoneAdapter.Item(ZoneAdapter.ItemType.TYPE_NO_NEARBY)))
        } else {
            val items = mutableListOf<ZoneAdapter.Item>()

            if (nearbyEnabled && !locationEnabled)
                items.add(0, ZoneAdapter.Item(ZoneAdapter.ItemType.TYPE_LOCATION_DISABLED))
            else {
                nearbyZones.forEach {
                    items.add(ZoneAdapter.Item(ZoneAdapter.ItemType.TYPE_NEARBY, zone = it))
                }
            }

            recentZones.forEach {
                items.add(ZoneAdapter.Item(ZoneAdapter.ItemType.TYPE_RECENT, zone = it))
            }

            setItems(items)
        }
    }

    /**
     * A null listener means nothing happens; a set listener is expected to be a PickerListener.
     */
    override fun onLocationRequested() {
        (listener as PickerListener?)?.onRequestLocation()
    }

    override fun filterItems(items: List<*>?, filterText: String?): List<*>? {
        // The first filter swaps an animated item animator for a plain one, and this code does not
        // swap it back.
        if (viewCardPickerBinding.recyclerView.itemAnimator is AnimatedItemAnimator)
            viewCardPickerBinding.recyclerView.itemAnimator = PlainItemAnimator()

        // Every item must be a ZoneAdapter.Item. A null filter text drops all items, and items
        // without a zone never match, so placeholder rows are filtered out. With exactMatchOnly,
        // "12" keeps zone 12 but not 120; otherwise it keeps both.
        return items?.filter { item ->
            val zone = (item as ZoneAdapter.Item).zone
            when {
                filterText == null -> false
                exactMatchOnly -> zone?.number == filterText
                else -> zone?.number?.contains(filterText) ?: false
            }
        }
    }

    interface PickerListener : ItemPicker.PickerItemCallback<ZoneAdapter.Item> {
        fun onRequestLocation()
    }

}
