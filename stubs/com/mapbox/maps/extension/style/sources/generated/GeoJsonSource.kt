/*
 * Stand-in for the Mapbox Maps v11 GeoJSON source
 * (com.mapbox.maps.extension.style.sources.generated.GeoJsonSource, not served here): it holds its
 * features in memory. Data given as GeoJSON text is parsed; data given as a URL is kept as the
 * URL and not fetched (the stand-in has no network loader), so such a source has no features.
 * Clustering settings are kept; the map (MapboxMap) clusters the points as it draws them.
 */
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource private constructor(builder: Builder) : Source() {
    override val sourceId: String = builder.sourceId
    val cluster: Boolean = builder.cluster
    val clusterMaxZoom: Long = builder.clusterMaxZoom
    val clusterRadius: Long = builder.clusterRadius
    val generateId: Boolean = builder.generateId
    var url: String? = null
        private set
    var features: List<Feature> = emptyList()
        private set

    init {
        builder.data?.let { data(it) }
        builder.featureCollection?.let { featureCollection(it) }
    }

    fun data(value: String): GeoJsonSource = apply {
        val text = value.trim()
        url = null
        features = when {
            text == "null" || text.isEmpty() -> emptyList()
            text.startsWith("{") && text.contains("\"FeatureCollection\"") ->
                FeatureCollection.fromJson(text).features().orEmpty()
            text.startsWith("{") -> listOf(Feature.fromJson(text))
            else -> emptyList<Feature>().also { url = value }
        }
    }

    fun featureCollection(value: FeatureCollection): GeoJsonSource = apply {
        url = null
        features = value.features().orEmpty()
    }

    fun feature(value: Feature): GeoJsonSource = apply {
        url = null
        features = listOf(value)
    }

    class Builder(val sourceId: String) {
        internal var data: String? = null
        internal var featureCollection: FeatureCollection? = null
        internal var cluster = false
        internal var clusterMaxZoom = 14L
        internal var clusterRadius = 50L
        internal var generateId = false

        fun data(value: String) = apply { data = value }
        fun featureCollection(value: FeatureCollection) = apply { featureCollection = value }
        fun cluster(value: Boolean) = apply { cluster = value }
        fun clusterMaxZoom(value: Long) = apply { clusterMaxZoom = value }
        fun clusterRadius(value: Long) = apply { clusterRadius = value }
        fun generateId(value: Boolean) = apply { generateId = value }
        fun build() = GeoJsonSource(this)
    }
}
