/*
 * Stand-in for the Mapbox Maps v11 camera and map option types (com.mapbox.maps, not served
 * here): camera options and state, screen and geographic measures, and the options a map view is
 * created with.
 */
package com.mapbox.maps

import android.content.Context
import com.mapbox.common.MapboxOptions
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.Plugin

/**
 * Only center, zoom, bearing and pitch are kept here, while the public CameraOptions also carries
 * padding and anchor, which this stub gives no way to set.
 */
class CameraOptions private constructor(
    val center: Point?,
    val zoom: Double?,
    val bearing: Double?,
    val pitch: Double?
) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

/**
 * Unlike the public CameraState, this stub holds no padding, so toCameraOptions below copies none.
 */
data class CameraState(
    val center: Point,
    val zoom: Double,
    val bearing: Double,
    val pitch: Double
)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing).pitch(pitch).build()

data class ScreenCoordinate(val x: Double, val y: Double)

data class Size(val width: Float, val height: Float)

data class CoordinateBounds(val southwest: Point, val northeast: Point) {
    fun latitudeSpan(): Double = northeast.latitude() - southwest.latitude()
    fun longitudeSpan(): Double = northeast.longitude() - southwest.longitude()
}

enum class ConstrainMode { NONE, HEIGHT_ONLY, WIDTH_AND_HEIGHT }

enum class GlyphsRasterizationMode { NO_GLYPHS_RASTERIZED_LOCALLY, IDEOGRAPHS_RASTERIZED_LOCALLY, ALL_GLYPHS_RASTERIZED_LOCALLY }

enum class TileStoreUsageMode { DISABLED, READ_ONLY, READ_AND_UPDATE }

class GlyphsRasterizationOptions private constructor(val rasterizationMode: GlyphsRasterizationMode, val fontFamily: String?) {
    class Builder {
        private var mode = GlyphsRasterizationMode.IDEOGRAPHS_RASTERIZED_LOCALLY
        private var fontFamily: String? = null
        fun rasterizationMode(mode: GlyphsRasterizationMode) = apply { this.mode = mode }
        fun fontFamily(fontFamily: String?) = apply { this.fontFamily = fontFamily }
        fun build() = GlyphsRasterizationOptions(mode, fontFamily)
    }
}

class MapOptions private constructor(
    val pixelRatio: Float,
    val constrainMode: ConstrainMode,
    val glyphsRasterizationOptions: GlyphsRasterizationOptions?
) {
    class Builder {
        internal var pixelRatio = 1f
        private var constrainMode = ConstrainMode.HEIGHT_ONLY
        private var glyphs: GlyphsRasterizationOptions? = null
        fun pixelRatio(ratio: Float) = apply { pixelRatio = ratio }
        fun constrainMode(mode: ConstrainMode) = apply { constrainMode = mode }
        fun glyphsRasterizationOptions(options: GlyphsRasterizationOptions) = apply { glyphs = options }
        fun build() = MapOptions(pixelRatio, constrainMode, glyphs)
    }
}

fun MapOptions.Builder.applyDefaultParams(context: Context): MapOptions.Builder =
    pixelRatio(context.resources.displayMetrics.density)

/**
 * Every argument must be passed here, while the public MapInitOptions gives all but the context a
 * default.
 */
class MapInitOptions(
    val context: Context,
    val mapOptions: MapOptions,
    val plugins: List<Plugin>,
    val cameraOptions: CameraOptions?,
    val textureView: Boolean
)

/** An image given by drawable resource id or bitmap. */
class ImageHolder private constructor(val drawableId: Int?, val bitmap: android.graphics.Bitmap?) {
    companion object {
        @JvmStatic fun from(drawableId: Int) = ImageHolder(drawableId, null)
        @JvmStatic fun from(bitmap: android.graphics.Bitmap) = ImageHolder(null, bitmap)
    }
}

/** The maps settings of the process. */
object MapboxMapsOptions {
    var tileStoreUsageMode: TileStoreUsageMode = TileStoreUsageMode.READ_AND_UPDATE
}

val MapboxOptions.mapsOptions: MapboxMapsOptions get() = MapboxMapsOptions
