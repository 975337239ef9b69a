/*
 * Stand-in for the Mapbox Maps v11 symbol layer and its DSL
 * (com.mapbox.maps.extension.style.layers.generated, not served here): the layer keeps the
 * properties set on it, which the stand-in renderer does not draw; it draws a feature (for queries)
 * only where the layer's icon or text has a value for it.
 */
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer

interface SymbolLayerDsl {
    fun iconSize(iconSize: Double): SymbolLayer
    fun iconImage(iconImage: String): SymbolLayer
    fun iconImage(iconImage: Expression): SymbolLayer
    fun iconColor(iconColor: Expression): SymbolLayer
    fun iconColor(iconColor: Int): SymbolLayer
    fun iconAllowOverlap(iconAllowOverlap: Boolean): SymbolLayer
    fun textField(textField: Expression): SymbolLayer
    fun textSize(textSize: Double): SymbolLayer
    fun textColor(textColor: Int): SymbolLayer
    fun textFont(textFont: List<String>): SymbolLayer
    fun textAllowOverlap(textAllowOverlap: Boolean): SymbolLayer
    fun filter(filter: Expression): SymbolLayer
}

class SymbolLayer(override val layerId: String, override val sourceId: String) : Layer(), SymbolLayerDsl {
    /** The layout and paint properties set so far, by their style-spec names. */
    val properties = LinkedHashMap<String, Any?>()

    private fun set(name: String, value: Any?): SymbolLayer = apply { properties[name] = value }

    override fun iconSize(iconSize: Double) = set("icon-size", iconSize)
    override fun iconImage(iconImage: String) = set("icon-image", iconImage)
    override fun iconImage(iconImage: Expression) = set("icon-image", iconImage)
    override fun iconColor(iconColor: Expression) = set("icon-color", iconColor)
    override fun iconColor(iconColor: Int) = set("icon-color", iconColor)
    override fun iconAllowOverlap(iconAllowOverlap: Boolean) = set("icon-allow-overlap", iconAllowOverlap)
    override fun textField(textField: Expression) = set("text-field", textField)
    override fun textSize(textSize: Double) = set("text-size", textSize)
    override fun textColor(textColor: Int) = set("text-color", textColor)
    override fun textFont(textFont: List<String>) = set("text-font", textFont)
    override fun textAllowOverlap(textAllowOverlap: Boolean) = set("text-allow-overlap", textAllowOverlap)
    override fun filter(filter: Expression) = apply { this.filter = filter }

    /** A symbol is drawn only where it shows an icon or a text: its filter passes and one of them has a value for the feature. */
    override fun draws(feature: Feature) = super.draws(feature) &&
        listOf("icon-image", "text-field").any { name -> properties[name].let { if (it is Expression) it.evaluate(feature) != null else it != null } }
}

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayerDsl.() -> Unit): SymbolLayer =
    SymbolLayer(layerId, sourceId).apply(block)
