package geo

import android.location.Location
import com.mapbox.geojson.Point

/** The distance between two points on the earth, in kilometres. */
fun distanceInKm(from: Point, to: Point): Double {
    val result = FloatArray(1)
    Location.distanceBetween(from.latitude(), from.longitude(), to.latitude(), to.longitude(), result)
    return result[0] / 1000.0
}
