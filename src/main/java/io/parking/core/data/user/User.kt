package io.parking.core.data.user

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The signed-in user, as the server gives it and the database keeps it. */
@Entity
data class User(
    @PrimaryKey val id: Long? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val paypalId: Long? = null,
    val gated: Gated? = null,
    /** How the user signs in (getUserType). */
    val type: UserType? = null
)
