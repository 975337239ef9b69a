package app.search.geocoding

/** The kind of place a geocoding answer names, from country down to a point of interest. */
enum class GeocodingResultType {
    COUNTRY, REGION, POSTCODE, DISTRICT, PLACE, LOCALITY, NEIGHBORHOOD, STREET, ADDRESS, POI, BLOCK, UNKNOWN
}
