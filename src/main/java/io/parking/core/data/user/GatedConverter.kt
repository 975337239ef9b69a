package io.parking.core.data.user

import androidx.room.TypeConverter
import com.google.gson.Gson

/** Keeps a user's [Gated] entry in one column, as JSON. */
class GatedConverter {
    @TypeConverter
    fun toJson(gated: Gated?): String? = gated?.let { Gson().toJson(it) }

    @TypeConverter
    fun fromJson(json: String?): Gated? = json?.let { Gson().fromJson(it, Gated::class.java) }
}
