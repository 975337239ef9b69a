/*
 * Converts result types between lowercase string keys, the app's GeocodingResultType, the Mapbox
 * ResultType and SearchResultType. The strings are the shared format: toTypeString produces them,
 * and the other functions parse them. toResultType and fromTypeString log a warning and return
 * UNKNOWN for an unrecognised string. toFeatureType instead returns SearchResultType's fallback
 * silently.
 */
package app.search.types

import app.search.geocoding.GeocodingResultType
import app.search.logging.logWarning
import app.search.result.SearchResultType
import com.mapbox.search.internal.bindgen.ResultType

// --- Type Conversion Helper ---
// Maps the internal String key used for GeocodingResultType to the Mapbox ResultType enum
fun toResultType(type: String): ResultType {
    // Matching is exact and case-sensitive, so "POI" or " poi" fall through to the else branch.
    return when (type) {
        "place" -> ResultType.PLACE
        "poi" -> ResultType.POI
        "address" -> ResultType.ADDRESS
        "country" -> ResultType.COUNTRY
        "postcode" -> ResultType.POSTCODE
        "region" -> ResultType.REGION
        "district" -> ResultType.DISTRICT
        "street" -> ResultType.STREET
        "block" -> ResultType.BLOCK
        "neighborhood" -> ResultType.NEIGHBORHOOD
        "locality" -> ResultType.LOCALITY
        "unknown" -> ResultType.UNKNOWN
        else -> {
            logWarning { "Unknown result type: $type" }
            ResultType.UNKNOWN
        }
    }
}

/**
 * This `when` is an expression over the enum with no else branch, so the compiler requires every
 * constant to be mapped. A new constant will not compile until it is added here.
 */
fun GeocodingResultType.toTypeString(): String {
    return when (this) {
        GeocodingResultType.COUNTRY -> "country"
        GeocodingResultType.REGION -> "region"
        GeocodingResultType.POSTCODE -> "postcode"
        GeocodingResultType.DISTRICT -> "district"
        GeocodingResultType.PLACE -> "place"
        GeocodingResultType.LOCALITY -> "locality"
        GeocodingResultType.NEIGHBORHOOD -> "neighborhood"
        GeocodingResultType.STREET -> "street"
        GeocodingResultType.ADDRESS -> "address"
        GeocodingResultType.POI -> "poi" // Point of interest
        GeocodingResultType.BLOCK -> "block"
        GeocodingResultType.UNKNOWN -> "unknown"
    }
}

/**
 * This is the inverse of toTypeString: for each of the twelve constants,
 * fromTypeString(x.toTypeString()) returns x again.
 */
fun fromTypeString(type: String): GeocodingResultType {
    return when (type) {
        "country" -> GeocodingResultType.COUNTRY
        "region" -> GeocodingResultType.REGION
        "postcode" -> GeocodingResultType.POSTCODE
        "district" -> GeocodingResultType.DISTRICT
        "place" -> GeocodingResultType.PLACE
        "locality" -> GeocodingResultType.LOCALITY
        "neighborhood" -> GeocodingResultType.NEIGHBORHOOD
        "street" -> GeocodingResultType.STREET
        "address" -> GeocodingResultType.ADDRESS
        "poi" -> GeocodingResultType.POI
        "block" -> GeocodingResultType.BLOCK
        "unknown" -> GeocodingResultType.UNKNOWN
        else -> {
            logWarning { "Unknown result type: $type" }
            GeocodingResultType.UNKNOWN // Defaulting for unrecognized types
        }
    }
}

/**
 * "unknown" has no case here, so it goes to fallback() like any other unrecognised string, and no
 * warning is logged.
 */
fun toFeatureType(type: String): SearchResultType {
    return when (type) {
        "address" -> SearchResultType.ADDRESS
        "country" -> SearchResultType.COUNTRY
        "region" -> SearchResultType.REGION
        "postcode" -> SearchResultType.POSTCODE
        "district" -> SearchResultType.DISTRICT
        "place" -> SearchResultType.PLACE
        "locality" -> SearchResultType.LOCALITY
        "neighborhood" -> SearchResultType.NEIGHBORHOOD
        "street" -> SearchResultType.STREET
        "block" -> SearchResultType.BLOCK
        "poi" -> SearchResultType.POI
        else -> SearchResultType.Companion.fallback()
    }
}
