/*
 * Stand-in for Mapbox Maps v11 style sources (com.mapbox.maps.extension.style.sources, not served
 * here): the style keeps its sources by id.
 */
package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

abstract class Source {
    abstract val sourceId: String
}

fun Style.addSource(source: Source) {
    sources[source.sourceId] = source
}

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = sources[sourceId] as? T
