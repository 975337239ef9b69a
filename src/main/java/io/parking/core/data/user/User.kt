package io.parking.core.data.user

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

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
    val type: UserType? = null,
    @SerializedName("settings") @Embedded(prefix = "settings_")
    val userSettings: UserSettings = UserSettings()
)
