/*
 * Binds a list of vehicles into RecyclerView rows, each showing a nickname (or a jurisdiction
 * fallback), the plate number and a rental label. Rows are matched by id and compared by full
 * equality, so a vehicle whose id is unchanged but whose fields differ is rebound in place rather
 * than treated as a new row. Tapping a row pushes that vehicle to the subject's subscribers, and
 * the owning screen uses this to navigate.
 */
package app.vehiclelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.format.setAccessibilityFocusable
import io.parking.core.R
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.isRental
import io.parking.core.databinding.VehicleListItemBinding
import ui.base.DiffListAdapter

class VehicleListAdapter : DiffListAdapter<Vehicle, VehicleListAdapter.VehicleViewHolder>(DIFF_CALLBACK) {

    override fun onBindViewHolder(holder: VehicleListAdapter.VehicleViewHolder, position: Int) =
            holder.bind(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VehicleViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val vehicleListItem = VehicleListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VehicleViewHolder(vehicleListItem)
    }

    /**
     * The holder is inner so that its click handler can reach the adapter's subject.
     */
    inner class VehicleViewHolder(private val binding: VehicleListItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(vehicle: Vehicle) {
            val context = binding.root.context

            // If the user didn't set a nickname for the vehicle, use the jurisdiction and country code instead
            val nickname = if (vehicle.nickname.isNullOrBlank()) {
                "${vehicle.jurisdiction.name}, ${vehicle.jurisdiction.countryCode}"
            } else {
                vehicle.nickname
            }

            binding.vehicleNickname.text = (nickname)
            binding.vehicleLicensePlate.text = (vehicle.licensePlateNumber)

            binding.container.setOnClickListener { view -> onContainerClick(vehicle, view) }

            // This is an empty string for non-rental vehicles, so the spoken description gains the
            // rental wording only for rentals.
            val detailAccessibility = when {
                vehicle.isRental -> context.getString(R.string.vehicle_license_plate_rental)
                else -> ""
            }

            // The description is built from the plate, the displayed nickname and the rental
            // detail. A vehicle without a nickname is therefore read with its jurisdiction name
            // and country code.
            binding.container.contentDescription = context.getString(R.string.label_vehicle_accessibility,
                    vehicle.licensePlateNumber, nickname, detailAccessibility)

            binding.container.setAccessibilityFocusable()

            // Visibility is set on both branches because holders are reused. Without the GONE
            // branch, a recycled row that once showed a rental would keep the label.
            if (vehicle.isRental) {
                binding.rentalLabel.visibility = View.VISIBLE
            } else {
                binding.rentalLabel.visibility = View.GONE
            }
        }

        private fun onContainerClick(vehicle: Vehicle, view: View) {
            // Each tap emits the bound vehicle, so repeated taps emit repeatedly.
            subject.onNext(vehicle)
        }
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Vehicle>() {
            // Equality decides whether a row with the same id must be redrawn.
            override fun areContentsTheSame(oldItem: Vehicle, newItem: Vehicle): Boolean = oldItem == newItem
            // Identity is the id alone, so two vehicles with equal ids count as the same row even
            // if every other field differs.
            override fun areItemsTheSame(oldItem: Vehicle, newItem: Vehicle): Boolean = oldItem.id == newItem.id
        }
    }
}
