/*
 * Shows the user's vehicles as cards and reports the one tapped. setItems wraps each Vehicle in an
 * Item keyed by its id and passes them to the base picker. VehicleAdapter draws each with
 * formatVehicle and sends the tapped Item out on its item click stream. items reads back the list
 * the adapter holds.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import adapter.BaseItemAdapter
import app.binding.CardItemBinding
import io.parking.core.data.vehicle.Vehicle
import vehicles.formatVehicle
import picker.BaseCardPicker

/** The user's vehicles as a card list; a tap picks one. */
class VehiclePicker(context: Context, attrs: AttributeSet?) : BaseCardPicker(context, attrs) {

    /**
     * Pairs the id that the adapter's diff matches rows by with the vehicle shown.
     */
    data class Item(val id: Long, val vehicle: Vehicle)

    private val vehicleAdapter = VehicleAdapter()

    /**
     * Empty while the adapter holds no list.
     */
    val items: List<Item> get() = vehicleAdapter.currentItems().orEmpty()

    init {
        /**
         * Assigned in both places so that the list drawn and the picker use the same adapter.
         */
        adapter = vehicleAdapter
        viewCardPickerBinding.recyclerView.adapter = vehicleAdapter
    }

    /** Shows the vehicles. */
    @JvmName("setVehicles")
    fun setItems(vehicles: List<Vehicle>) = super.setItems(vehicles.map { Item(it.id, it) })

    private class VehicleAdapter : BaseItemAdapter<Item>() {
        // The same vehicle keeps its row across updates; its row is redrawn only when the Items
        // differ.
        override fun areItemsTheSame(oldItem: Item, newItem: Item) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Item, newItem: Item) = oldItem == newItem

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val binding = CardItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return object : RecyclerView.ViewHolder(binding.root) {}.apply {
                // The position is read at tap time, and getOrNull drops taps on a stale position,
                // such as -1, instead of throwing.
                itemView.setOnClickListener { currentItems()?.getOrNull(bindingAdapterPosition)?.let { itemClicks().onNext(it) } }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Assumes the adapter holds a list whenever a row is bound; otherwise the !! throws.
            CardItemBinding.bind(holder.itemView).textView.text = formatVehicle(currentItems()!![position].vehicle)
        }
    }
}
