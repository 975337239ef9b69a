/*
 * Stand-in for the Mapbox Search SDK's result model (com.mapbox.search.result: SearchSuggestion,
 * SearchResult), imported in this tree as searchmodel.*; see searchengine/SearchApi.kt.
 */
package searchmodel

import com.mapbox.geojson.Point

/** A suggestion: a place's id and name, with its localized name when the service gives one. */
data class SearchSuggestion(val id: String, val name: String, val localizedName: LocalizedName? = null)

/** A name in the user's language. */
class LocalizedName(private val text: String) {
    fun resolve(): String = text
}

/** A place found: id, name, its country's ISO code and where it is. */
data class SearchItem(val id: String, val name: String, val point: Point, val countryCode: String = "")
