/*
 * Stand-in for Mapbox Maps v11 style layers (com.mapbox.maps.extension.style.layers, not served
 * here): a layer draws one source's features; the style keeps its layers in drawing order.
 */
package com.mapbox.maps.extension.style.layers

import com.mapbox.geojson.Feature
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.expressions.generated.Expression

abstract class Layer {
    abstract val layerId: String
    abstract val sourceId: String
    /** Only features for which this is true are drawn (and so found by queries). */
    var filter: Expression? = null

    /** Whether the layer draws [feature]: its filter passes. */
    open fun draws(feature: Feature): Boolean = filter?.evaluate(feature) != false
}

fun Style.addLayer(layer: Layer) {
    layers.add(layer)
}

inline fun <reified T : Layer> Style.getLayerAs(layerId: String): T? =
    layers.firstOrNull { it.layerId == layerId } as? T
