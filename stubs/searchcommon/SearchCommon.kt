/*
 * Stand-in for the Mapbox Search SDK's common types (com.mapbox.search.common: IsoCountryCode,
 * AsyncOperationTask), imported in this tree as searchcommon.*; see searchengine/SearchApi.kt.
 */
package searchcommon

/** Limits a search to a country, by ISO 3166 code. */
data class CountryFilter(val code: String)

/** A running request; cancel() drops its answer. */
fun interface SearchTask {
    fun cancel()
}
