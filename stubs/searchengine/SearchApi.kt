/*
 * Stand-in for the Mapbox Search SDK's search engine (com.mapbox.search: SearchEngine, its
 * settings, options, callbacks and response info), which no registry here serves; this tree
 * imports it under the package names searchengine, searchmodel, searchcommon, locationsearch and
 * util.ResultCallback. No search service is reachable: suggestions are the places kept in memory
 * ([SearchServices.places], which a run or test fills) whose name holds the query, answered on the
 * main thread after the request's debounce.
 */
package searchengine

import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Point
import searchcommon.CountryFilter
import searchcommon.SearchTask
import searchmodel.SearchItem
import searchmodel.SearchSuggestion

/** The engine's settings. */
class SearchRequestParams

/** Options of one search: bias point, countries, result limit and debounce in milliseconds. */
data class SearchQuery(
    val proximity: Point? = null,
    val countries: List<CountryFilter>? = null,
    val limit: Int? = null,
    val requestDebounce: Int? = null
)

/** What a search was asked: its text and options. */
data class SearchRequest(val query: String, val options: SearchQuery)

/** Facts about the response a callback receives. */
class ResponseInfo(val request: SearchRequest)

/** Answers of a search (suggestions) and of a suggestion's selection (its result). */
interface SearchCallback {
    fun onSuggestions(suggestions: MutableList<SearchSuggestion>, responseInfo: ResponseInfo)
    fun onResultsFound(suggestion: SearchSuggestion, results: MutableList<SearchItem>, responseInfo: ResponseInfo)
    fun onSelected(suggestion: SearchSuggestion, result: SearchItem, responseInfo: ResponseInfo)
    fun onError(e: Exception)
}

class SearchApi private constructor() {

    private val handler = Handler(Looper.getMainLooper())

    fun search(query: String, options: SearchQuery, callback: SearchCallback): SearchTask {
        val request = SearchRequest(query, options)
        val countries = options.countries?.map { it.code.lowercase() }
        val suggestions = SearchServices.instance.places
            .filter { it.name.contains(query.trim(), ignoreCase = true) }
            .filter { countries == null || it.countryCode.lowercase() in countries }
            .take(options.limit ?: 10)
            .map { SearchSuggestion(it.id, it.name) }
            .toMutableList()
        return deliver((options.requestDebounce ?: 0).toLong()) {
            callback.onSuggestions(suggestions, ResponseInfo(request))
        }
    }

    /** Resolves a suggestion to its place, which also goes to the search history. */
    fun resolveSuggestion(suggestion: SearchSuggestion, callback: SearchCallback): SearchTask {
        val request = SearchRequest(suggestion.name, SearchQuery())
        val place = SearchServices.instance.places.firstOrNull { it.id == suggestion.id }
        return deliver(0) {
            if (place == null) {
                callback.onError(IllegalStateException("No place for suggestion ${suggestion.id}"))
            } else {
                SearchServices.instance.history.add(locationsearch.SearchResult(place.id, place.name, place.point))
                callback.onSelected(suggestion, place, ResponseInfo(request))
            }
        }
    }

    private fun deliver(delayMillis: Long, answer: () -> Unit): SearchTask {
        val runnable = Runnable { answer() }
        handler.postDelayed(runnable, delayMillis)
        return SearchTask { handler.removeCallbacks(runnable) }
    }

    companion object {
        fun create(params: SearchRequestParams): SearchApi = SearchApi()
    }
}

/** The SDK's services: here the places it can find and the history of selected places. */
class SearchServices private constructor() {
    val places = mutableListOf<SearchItem>()
    val history = mutableListOf<locationsearch.SearchResult>()

    fun createLocationSource() = locationsearch.LocationSource(history)

    companion object {
        val instance = SearchServices()
    }
}
