/*
 * Stand-in for Mapbox Search's result type (com.mapbox.search.internal.bindgen.ResultType, from
 * the Mapbox Search SDK, not served here): the kind of place a search result is.
 */
package com.mapbox.search.internal.bindgen

enum class ResultType {
    COUNTRY, REGION, POSTCODE, DISTRICT, PLACE, LOCALITY, NEIGHBORHOOD, STREET, ADDRESS, POI, BLOCK, UNKNOWN
}
