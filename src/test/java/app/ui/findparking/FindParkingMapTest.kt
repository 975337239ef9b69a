package app.ui.findparking

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.Backend
import com.google.firebase.remoteconfig.RemoteConfigServer
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import io.parking.core.R
import io.parking.core.ui.activities.SignInFlow.startSignedIn
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import searchengine.SearchServices
import searchmodel.SearchItem
import java.util.concurrent.TimeUnit

/**
 * The find-parking tab as a signed-in user reaches it, PagerActivity's first page: the map
 * at the operator's city centre (the Remote Config server's template), with the backend stand-in's
 * zones pinned and listed nearest first in the nearby sheet, whose search also finds addresses; a
 * tap on a place of the template's POI data opens the place sheet, a tap on a listed zone its
 * zone sheet, and a tap on a zone's pin (or, close up, on pins that overlap) lists the zones
 * tapped, whose rows open their sheets.
 */
@RunWith(RobolectricTestRunner::class)
class FindParkingMapTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    @After
    fun operatorsChangesEnd() = RemoteConfigServer.CHANGED.clear()

    /** Lets the backend's answers arrive (they come on other threads) and the main thread run them. */
    private fun idle() = repeat(100) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    /** The app started signed in, then the find-parking tab chosen. */
    private fun showTab(): Pair<PagerActivity, FindParkingFragment> {
        val activity = startSignedIn(backend.app.openAccount("+15550142"))
        idle()
        activity.findViewById<ViewPager2>(R.id.view_pager)!!.currentItem = 0
        idle()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<FindParkingFragment>().single()
    }

    private fun mapView(fragment: FindParkingFragment): MapView =
        fragment.requireView().findViewById<android.view.ViewGroup>(R.id.map_container)!!.getChildAt(0) as MapView

    private fun rows(activity: PagerActivity, textId: Int, listId: Int = R.id.main_screen_recycler_view): List<String> {
        val recycler = activity.findViewById<RecyclerView>(listId)!!
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 4000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(textId)?.text?.toString() }
    }

    @Test
    fun theTabPinsTheZonesAroundTheCityCentreListsThemNearestFirstAndFindsAnAddress() {
        SearchServices.instance.places.add(SearchItem("ferry", "Ferry Terminal", Point.fromLngLat(-123.1110, 49.2880), "CA"))
        val (activity, fragment) = showTab()

        val map = mapView(fragment).mapboxMap
        assertEquals(49.2820, map.cameraState.center.latitude(), 1e-6)
        assertEquals(-123.1200, map.cameraState.center.longitude(), 1e-6)
        val pins = map.style!!.getSourceAs<GeoJsonSource>("zones")!!.features.map { it.getStringProperty("number") }
        // The operator offers EV charging: the map pins the parking zones, and the charging station (3001) in its EV mode.
        assertEquals(setOf("1001", "1002", "1010"), pins.toSet())
        assertEquals(listOf("1001", "1002", "3001", "1010"), rows(activity, R.id.zone_number_text))

        activity.findViewById<EditText>(R.id.search_zones_edit_text)!!.setText("ferry")
        idle()
        assertTrue(rows(activity, R.id.text_suggestion).contains("Ferry Terminal"))
    }

    @Test
    fun aTapOnAPlaceOpensItsSheetWithItsBookingLink() {
        // Places show on the map of an operator without EV charging.
        RemoteConfigServer.CHANGED["feature_flags"] = "{}"
        val (activity, fragment) = showTab()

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

    @Test
    fun aTapOnAZonesPinListsItAndItsRowOpensItsSheetWhoseStartOpensTheCreateSessionScreenOnIt() {
        val (activity, fragment) = showTab()

        mapView(fragment).mapboxMap.click(Point.fromLngLat(-123.1130, 49.2870))
        idle()
        assertEquals(listOf("1010"), rows(activity, R.id.zone_number_text, R.id.overlapping_zones_list))
        assertEquals(listOf("Harbour Front"), rows(activity, R.id.zone_name_text, R.id.overlapping_zones_list))

        activity.findViewById<RecyclerView>(R.id.overlapping_zones_list)!!.getChildAt(0).performClick()
        idle()
        val sheet = fragment.childFragmentManager.findFragmentByTag("ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")!!.requireView()
        assertEquals("Harbour Front", sheet.findViewById<TextView>(R.id.detail_panel_title_text)!!.text.toString())
        assertEquals("Rate $3.50/h", sheet.findViewById<TextView>(R.id.detail_text)!!.text.toString())
        sheet.findViewById<View>(R.id.action_buttons_primary_button)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
        assertTrue(started.getStringExtra("BUNDLE_SELECTED_ZONE")!!.contains("\"number\":\"1010\""))
    }

    /** Two zones of one garage share a place: close up, their pins are one cluster, whose tap lists both. */
    @Test
    fun closeUpATapWherePinsOverlapListsTheirZones() {
        val (activity, fragment) = showTab()
        val map = mapView(fragment).mapboxMap
        val garage = Point.fromLngLat(-123.1140, 49.2620)

        map.pan(CameraOptions.Builder().center(garage).zoom(19.0).build())
        idle()
        map.click(garage)
        idle()
        assertEquals(listOf("2040", "2041"), rows(activity, R.id.zone_number_text, R.id.overlapping_zones_list))
    }
}
