/*
 * Stand-in for the Mapbox Search SDK's completion callback (com.mapbox.search.common
 * CompletionCallback), imported in this tree as util.ResultCallback; see searchengine/SearchApi.kt.
 */
package util

interface ResultCallback<T> {
    fun onError(e: Exception)
    fun onSuggestions(results: T)
}
