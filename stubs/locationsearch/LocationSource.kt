/*
 * Stand-in for the Mapbox Search SDK's history data provider and its records
 * (com.mapbox.search.record), imported in this tree as locationsearch.*; see
 * searchengine/SearchApi.kt.
 */
package locationsearch

import com.mapbox.geojson.Point
import util.ResultCallback

/** A place searched before. */
data class SearchResult(val id: String, val name: String, val point: Point)

/** The places searched before; a listener gets them all at once. */
class LocationSource(private val history: List<SearchResult>) {
    fun addListener(callback: ResultCallback<List<SearchResult>>) {
        callback.onSuggestions(history.toList())
    }
}
