package io.parking.core.data.zone

import com.google.gson.annotations.SerializedName
import io.parking.core.R

/**
 * How full a zone is. icon names the map image the zone's pin uses; iconResourceId is the
 * drawable for the same pin in lists and sheets.
 */
enum class OccupancyLevel(val icon: String, val iconResourceId: Int) {
    @SerializedName("high")
    HIGH("highAvailabilityZone", R.drawable.ic_pin_avail),
    @SerializedName("medium")
    MEDIUM("mediumAvailabilityZone", R.drawable.ic_pin_avail),
    @SerializedName("low")
    LOW("lowAvailabilityZone", R.drawable.ic_pin_full),
    @SerializedName("none")
    NONE("noAvailabilityDataZone", R.drawable.ic_pin_disabled)
}
