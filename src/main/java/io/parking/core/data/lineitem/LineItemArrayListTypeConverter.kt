/*
 * Converts line item lists to a JSON string and back with Gson, so the list can be stored as one
 * text value.
 */
package io.parking.core.data.lineitem

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LineItemArrayListTypeConverter {
        @JvmStatic
        fun fromArrayList(list: ArrayList<LineItem>): String {
            val gson = Gson()
            return gson.toJson(list)
        }

        @JvmStatic
        fun fromString(value: String): ArrayList<LineItem> {
            // TypeToken keeps the generic element type at runtime, so Gson builds LineItem
            // objects.
            val listType = object : TypeToken<ArrayList<LineItem?>?>() {}.type
            return Gson().fromJson(value, listType)
        }
}
