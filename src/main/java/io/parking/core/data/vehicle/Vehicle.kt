package io.parking.core.data.vehicle

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A vehicle of the signed-in user, as the server gives it and the database keeps it. expiresAt is
 * the rental's end, "yyyy-MM-dd HH:mm:ss" in UTC; an owned vehicle has none.
 */
@Entity
data class Vehicle(
    @PrimaryKey val id: Long = 0,
    val licensePlateNumber: String = "",
    val nickname: String? = null,
    @Embedded(prefix = "jurisdiction_") val jurisdiction: Jurisdiction = Jurisdiction(),
    val expiresAt: String? = null
) {
    /** Where the plate is registered: subdivision is the ISO code with its country, e.g. "US-CA". */
    data class Jurisdiction(
        val name: String = "",
        val countryCode: String = "",
        val subdivision: String? = null
    ) {
        /** The state or province's code ("CA" of "US-CA"), or the country's when there is none. */
        fun toFormattedStateInitials(): String = subdivision?.substringAfter('-') ?: countryCode
    }
}

/** The state or province part of the subdivision ("CA" of "US-CA"); null when there is none. */
fun Vehicle.Jurisdiction.toStateInitials(): String? = subdivision?.substringAfter('-')

/** A rental vehicle is one with an expiry. */
val Vehicle.isRental: Boolean get() = expiresAt != null
