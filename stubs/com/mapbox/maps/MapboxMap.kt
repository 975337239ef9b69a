/*
 * Stand-in for the Mapbox Maps v11 map (com.mapbox.maps.MapboxMap, Style, MapView and the query
 * types; not served here). A map here is a renderer that draws nothing: the MapView is a plain
 * View and MapboxMap keeps in memory what the real one keeps natively: the camera, the style (its
 * sources with their GeoJSON features, its layers and images) and the listeners. Screen positions
 * use the Web Mercator projection with 512-pixel tiles over the view's size (1080 x 1920 until it
 * is laid out), ignoring bearing and pitch. queryRenderedFeatures answers from the point features
 * of the queried layers' sources that lie within 24 pixels of the queried point and that the layer
 * draws (its filter passes and it shows an icon or a text for them), topmost layer first. A
 * clustering source draws, at the camera's whole zoom up to its cluster max zoom, the points
 * within its cluster radius of a first point as one cluster there (point_count, cluster_id), whose
 * leaves getGeoJsonClusterLeaves gives. Camera changes, style loads and
 * the map-idle event after them are delivered on the main looper; a test moves or clicks the map
 * with pan() and click(), which call the gesture listeners as a finger would.
 */
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.bindgen.Expected
import com.mapbox.common.Cancelable
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class Style(val styleUri: String) {
    val sources = LinkedHashMap<String, Source>()
    val layers = mutableListOf<Layer>()
    val images = LinkedHashMap<String, Bitmap>()

    fun addImage(imageId: String, bitmap: Bitmap, sdf: Boolean) {
        images[imageId] = bitmap
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class QueriedFeature(val feature: Feature, val source: String, val sourceLayer: String?)

class QueriedRenderedFeature(val queriedFeature: QueriedFeature, val layers: List<String>)

class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)

class RenderedQueryOptions(val layerIds: List<String>?, val filter: Any?)

fun interface QueryRenderedFeaturesCallback {
    fun run(features: Expected<String, List<QueriedRenderedFeature>>)
}

class FeatureExtensionValue(val value: Any?, val featureCollection: List<Feature>?)

fun interface QueryFeatureExtensionCallback {
    fun run(extension: Expected<String, FeatureExtensionValue>)
}

class MapIdle
class CameraChanged(val cameraState: CameraState)

fun interface MapIdleCallback { fun run(mapIdle: MapIdle) }
fun interface CameraChangedCallback { fun run(cameraChanged: CameraChanged) }

class MapboxMap internal constructor(private val view: MapView, camera: CameraOptions?) {
    private val main = Handler(Looper.getMainLooper())
    private val idleCallbacks = mutableListOf<MapIdleCallback>()
    private val cameraCallbacks = mutableListOf<CameraChangedCallback>()
    private val styleWaiters = mutableListOf<Style.OnStyleLoaded>()

    /** The gestures plugin of this map's view: it keeps the click and move listeners. */
    val gestures = GesturesPlugin()

    var cameraState: CameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    /** The loaded style, or null until one has loaded. */
    var style: Style? = null
        private set

    val size: Size
        get() = if (view.width > 0 && view.height > 0) Size(view.width.toFloat(), view.height.toFloat()) else Size(1080f, 1920f)

    init {
        camera?.let { cameraState = apply(it) }
    }

    fun setCamera(camera: CameraOptions) {
        cameraState = apply(camera)
        val state = cameraState
        main.post { cameraCallbacks.toList().forEach { it.run(CameraChanged(state)) } }
        postIdle()
    }

    private fun apply(camera: CameraOptions) = CameraState(
        camera.center ?: cameraState.center,
        camera.zoom ?: cameraState.zoom,
        camera.bearing ?: cameraState.bearing,
        camera.pitch ?: cameraState.pitch
    )

    private fun postIdle() {
        main.post { idleCallbacks.toList().forEach { it.run(MapIdle()) } }
    }

    fun subscribeMapIdle(callback: MapIdleCallback): Cancelable {
        idleCallbacks.add(callback)
        return Cancelable { idleCallbacks.remove(callback) }
    }

    fun subscribeCameraChanged(callback: CameraChangedCallback): Cancelable {
        cameraCallbacks.add(callback)
        return Cancelable { cameraCallbacks.remove(callback) }
    }

    /** Loads a new, empty style for the URI (the stand-in fetches nothing) and hands it over. */
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        main.post {
            val loaded = Style(styleUri)
            style = loaded
            onStyleLoaded?.onStyleLoaded(loaded)
            styleWaiters.toList().also { styleWaiters.clear() }.forEach { it.onStyleLoaded(loaded) }
            postIdle()
        }
    }

    /** Hands over the style now if one has loaded, else when it does. */
    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: styleWaiters.add(onStyleLoaded)
    }

    private fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom)

    private fun project(point: Point, zoom: Double): Pair<Double, Double> {
        val world = worldSize(zoom)
        val lat = Math.toRadians(point.latitude())
        return (point.longitude() + 180.0) / 360.0 * world to
            (1.0 - ln(tan(lat) + 1.0 / kotlin.math.cos(lat)) / PI) / 2.0 * world
    }

    private fun unproject(x: Double, y: Double, zoom: Double): Point {
        val world = worldSize(zoom)
        val lng = x / world * 360.0 - 180.0
        val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y / world))) - PI / 2.0)
        return Point.fromLngLat(lng, lat)
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val (cx, cy) = project(cameraState.center, cameraState.zoom)
        val (x, y) = project(coordinate, cameraState.zoom)
        return ScreenCoordinate(size.width / 2.0 + (x - cx), size.height / 2.0 + (y - cy))
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val (cx, cy) = project(cameraState.center, cameraState.zoom)
        return unproject(cx + pixel.x - size.width / 2.0, cy + pixel.y - size.height / 2.0, cameraState.zoom)
    }

    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val state = apply(camera)
        val (cx, cy) = project(state.center, state.zoom)
        val w = size.width / 2.0
        val h = size.height / 2.0
        return CoordinateBounds(unproject(cx - w, cy + h, state.zoom), unproject(cx + w, cy - h, state.zoom))
    }

    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: QueryRenderedFeaturesCallback
    ): Cancelable {
        val at = geometry.screenCoordinate
        val hits = mutableListOf<QueriedRenderedFeature>()
        style?.layers?.reversed()?.forEach { layer ->
            if (options.layerIds != null && layer.layerId !in options.layerIds) return@forEach
            val source = style?.sources?.get(layer.sourceId) as? GeoJsonSource ?: return@forEach
            drawn(source, floor(cameraState.zoom).toInt()).forEach { (feature, _) ->
                val point = feature.geometry() as? Point ?: return@forEach
                if (!layer.draws(feature)) return@forEach
                val pixel = pixelForCoordinate(point)
                val dx = pixel.x - at.x
                val dy = pixel.y - at.y
                if (dx * dx + dy * dy <= 24.0 * 24.0) {
                    hits.add(QueriedRenderedFeature(QueriedFeature(feature, source.sourceId, null), listOf(layer.layerId)))
                }
            }
        }
        main.post { callback.run(Expected.value(hits)) }
        return Cancelable { }
    }

    /**
     * The source's features as drawn at [zoom], each with its leaves: a clustering source (up to its
     * cluster max zoom) draws the points within its cluster radius of the first point left as one
     * cluster, at their mean, numbered by its place and the zoom.
     */
    private fun drawn(source: GeoJsonSource, zoom: Int): List<Pair<Feature, List<Feature>>> {
        if (!source.cluster || zoom > source.clusterMaxZoom) return source.features.map { it to listOf(it) }
        val left = source.features.filter { it.geometry() is Point }.toMutableList()
        val groups = mutableListOf<List<Feature>>()
        while (left.isNotEmpty()) {
            val (x, y) = project(left[0].geometry() as Point, zoom.toDouble())
            val group = left.filter { feature ->
                val (fx, fy) = project(feature.geometry() as Point, zoom.toDouble())
                (fx - x) * (fx - x) + (fy - y) * (fy - y) <= (source.clusterRadius * source.clusterRadius).toDouble()
            }
            left.removeAll(group)
            groups.add(group)
        }
        return groups.mapIndexed { i, group ->
            if (group.size == 1) return@mapIndexed group[0] to group
            val points = group.map { it.geometry() as Point }
            val cluster = Feature.fromGeometry(Point.fromLngLat(points.map { it.longitude() }.average(), points.map { it.latitude() }.average()))
            cluster.addBooleanProperty("cluster", true)
            cluster.addNumberProperty("cluster_id", i * 32 + zoom)
            cluster.addNumberProperty("point_count", group.size)
            cluster.addStringProperty("point_count_abbreviated", group.size.toString())
            cluster to group
        } + source.features.filter { it.geometry() !is Point }.map { it to listOf(it) }
    }

    /** Up to [limit] points of a cluster that the source drew (the zoom it was drawn at is in its id). */
    fun getGeoJsonClusterLeaves(sourceIdentifier: String, cluster: Feature, limit: Long, callback: QueryFeatureExtensionCallback): Cancelable {
        val source = style?.sources?.get(sourceIdentifier) as? GeoJsonSource
        val id = if (cluster.hasProperty("cluster_id")) cluster.getNumberProperty("cluster_id").toInt() else null
        val leaves = if (source != null && id != null) drawn(source, id % 32).getOrNull(id / 32)?.second?.takeIf { it.size > 1 } else null
        main.post {
            callback.run(leaves?.let { Expected.value(FeatureExtensionValue(null, it.take(limit.toInt()))) } ?: Expected.error("feature is not a cluster"))
        }
        return Cancelable { }
    }

    /** A tap on the map at a geographic point, as a finger would make it. */
    fun click(point: Point) {
        gestures.clickListeners.toList().any { it.onMapClick(point) }
    }

    /** A pan by finger that ends with the camera at the given options. */
    fun pan(camera: CameraOptions) {
        val detector = MoveGestureDetector()
        gestures.moveListeners.toList().forEach { it.onMoveBegin(detector) }
        gestures.moveListeners.toList().forEach { it.onMove(detector) }
        setCamera(camera)
        gestures.moveListeners.toList().forEach { it.onMoveEnd(detector) }
    }
}

/** The map's view: a plain View that holds the map. */
open class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {
    val mapboxMap: MapboxMap = MapboxMap(this, mapInitOptions.cameraOptions)
}
