package app.search.result

/** The kind of place a search result is; results of no known kind are taken as an address. */
enum class SearchResultType {
    COUNTRY, REGION, POSTCODE, DISTRICT, PLACE, LOCALITY, NEIGHBORHOOD, STREET, ADDRESS, POI, BLOCK;

    companion object {
        fun fallback(): SearchResultType = ADDRESS
    }
}
