package app.ui.findparking

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The find-parking tab's map (C1): around the configured city centre with the zones near it pinned
 * and listed in its nearby sheet, a tap on a place opening the place sheet, and a tap on a listed
 * zone its zone sheet (C3).
 */
@RunWith(RobolectricTestRunner::class)
class FindParkingMapTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }

        /** Places of the config's POI data (Mapbox POI GeoJSON): a garage by the market zones. */
        private const val POIS = """{"type":"FeatureCollection","features":[{"type":"Feature",
            "geometry":{"type":"Point","coordinates":[-123.1000,49.2990]},
            "properties":{"name":"Harbour Garage","address":"12 Water St","spaces":120,
            "link":"https://example.org/book","link_title":{"en":"Book a space"}}}]}"""
    }

    @Before
    fun signIn() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        TokenRepository(prefs).setToken(backend.app.openAccount("+15550142"))
    }

    /** Lets the backend's answers arrive (they come on other threads) and the main thread run them. */
    private fun idle() = repeat(100) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    /** Shows the tab with the city centre by the market zones, the nearby sheet on and [extra] config values. */
    private fun showTab(extra: Map<String, Any> = emptyMap()): Pair<AppCompatActivity, FindParkingFragment> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = FindParkingFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "f0").commitNow()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf<String, Any>("parking_city_center" to "49.2820,-123.1200", "nearby_zones_enabled" to true) + extra
        )
        idle()
        return activity to fragment
    }

    private fun mapView(fragment: FindParkingFragment): MapView =
        fragment.requireView().findViewById<android.view.ViewGroup>(R.id.map_container)!!.getChildAt(0) as MapView

    private fun zoneRows(activity: AppCompatActivity): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.main_screen_recycler_view)!!
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 4000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(R.id.zone_number_text)?.text?.toString() }
    }

    @Test
    fun theMapCentresOnTheConfiguredCityAndPinsTheZonesAroundIt() {
        val (activity, fragment) = showTab()

        val map = mapView(fragment).mapboxMap
        assertEquals(49.2820, map.cameraState.center.latitude(), 1e-6)
        assertEquals(-123.1200, map.cameraState.center.longitude(), 1e-6)
        val pins = map.style!!.getSourceAs<GeoJsonSource>("zones")!!.features.map { it.getStringProperty("number") }
        assertEquals(setOf("1001", "1002", "1010", "3001"), pins.toSet())
        assertEquals(listOf("1001", "1002", "3001", "1010"), zoneRows(activity))
    }

    @Test
    fun aTapOnAPlaceOpensItsSheetWithItsBookingLink() {
        val (activity, fragment) = showTab(mapOf("mapbox_poi_json" to POIS))

        mapView(fragment).mapboxMap.click(Point.fromLngLat(-123.1000, 49.2990))
        idle()

        assertEquals("Harbour Garage", activity.findViewById<TextView>(R.id.name_text)!!.text.toString())
        assertEquals("12 Water St", activity.findViewById<TextView>(R.id.address_text)!!.text.toString())
        val book = activity.findViewById<TextView>(R.id.book_now_button)!!
        assertEquals(View.VISIBLE, book.visibility)
        assertEquals("Book a space", book.text.toString())
        book.performClick()
        assertEquals("https://example.org/book", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aZoneOfTheTabOpensItsSheetWithNameAndRateWhoseStartOpensTheCreateSessionScreenOnIt() {
        val (activity, fragment) = showTab()
        activity.findViewById<RecyclerView>(R.id.main_screen_recycler_view)!!.getChildAt(0).performClick()
        idle()

        val sheet = fragment.childFragmentManager.findFragmentByTag("ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")!!.requireView()
        assertEquals("Market Street North", sheet.findViewById<TextView>(R.id.detail_panel_title_text)!!.text.toString())
        assertEquals("Rate $2.00/h", sheet.findViewById<TextView>(R.id.detail_text)!!.text.toString())
        sheet.findViewById<View>(R.id.action_buttons_primary_button)!!.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
        val createSession = Robolectric.buildActivity(ControllerActivity::class.java, started).setup().get()
        idle()
        // The zone is set: its space is asked for.
        assertEquals("1001", createSession.findViewById<TextView>(R.id.zoneNumberLabel)!!.text.toString())
    }
}
