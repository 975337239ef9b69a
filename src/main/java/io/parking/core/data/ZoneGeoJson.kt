package io.parking.core.data

import com.google.gson.JsonObject
import io.parking.core.data.zone.Zone

/**
 * The zone as a GeoJSON Feature (a point at its location) for a map source: its id, number and
 * name as properties and the map image to draw it with as "icon".
 */
fun Zone.toGeoJsonItem(icon: String): String {
    val geometry = JsonObject().apply {
        addProperty("type", "Point")
        add("coordinates", com.google.gson.JsonArray().apply {
            add(location.lng)
            add(location.lat)
        })
    }
    val properties = JsonObject().apply {
        addProperty("id", id)
        addProperty("number", number)
        addProperty("name", name)
        addProperty("icon", icon)
    }
    return JsonObject().apply {
        addProperty("type", "Feature")
        add("geometry", geometry)
        add("properties", properties)
    }.toString()
}
