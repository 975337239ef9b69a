/*
 * Drives the find-parking sheets inside a bare AppCompatActivity, signed in against a backend that
 * is started once for the class. Each test attaches a sheet with show or showAddressSearch and
 * feeds its findParkingViewModel what the map would send: a location or a tapped feature. idle
 * then lets the backend's answers land before the main list's rows are read. The tests check the
 * zone list, the number filter, the zone lookup, the address suggestions, and the place sheet's
 * booking link and close button.
 */
package app.ui.findparking

import android.content.Context
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import searchengine.SearchServices
import searchmodel.SearchItem
import java.util.concurrent.TimeUnit

/**
 * The find-parking sheets, each shown as the map tab shows it over the map (the map tab itself
 * comes in with PagerActivity): the nearby-zones sheet with its zone and address search, and
 * the place (POI) sheet. The map's part, a location to search around or a tapped place, is
 * given to the shared view model as the map gives it.
 */
@RunWith(RobolectricTestRunner::class)
class FindParkingTabTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    @Before
    fun signIn() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        // An account token from the backend is stored in the "parking" preferences before any
        // sheet is created.
        TokenRepository(prefs).setToken(backend.app.openAccount("+15550142"))
    }

    /** Lets the backend's answers arrive (they come on other threads) and the main thread run them. */
    private fun idle() = repeat(100) {
        // Each of the 100 rounds sleeps 10 ms for the other threads and advances the main looper
        // by 10 ms, so one call waits about a second of real time and a second of looper time.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    private fun <F : Fragment> show(fragment: F): Pair<AppCompatActivity, F> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment and creates its view at once, so its views exist before
        // idle runs and before show returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        return activity to fragment
    }

    private fun location(lat: Double, lng: Double) = Location("").apply { latitude = lat; longitude = lng }

    private fun rows(activity: AppCompatActivity, textId: Int): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.main_screen_recycler_view)!!
        recycler.measure(0, 0)
        // A 4000-tall layout lets the recycler lay out more rows than a short one would, because
        // childCount counts only laid-out rows. mapNotNull drops any row that has no view for
        // textId.
        recycler.layout(0, 0, 1000, 4000)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(textId)?.text?.toString() }
    }

    @Test
    fun theNearbySheetListsTheZonesNearestFirstAndDigitsFilterThemByNumber() {
        val (activity, sheet) = show(BottomSheetManagerFragment())
        val viewModel = sheet.findParkingViewModel
        viewModel.postSearchQuery(location(49.2820, -123.1200))
        idle()
        assertEquals(listOf("1001", "1002", "3001", "1010"), rows(activity, R.id.zone_number_text))

        activity.findViewById<EditText>(R.id.search_zones_edit_text)!!.setText("100")
        idle()
        // The digits keep 1001 and 1002. Neither 3001 nor 1010 has "100" in its number, so both
        // drop out whether the match is by prefix or by substring.
        assertEquals(listOf("1001", "1002"), rows(activity, R.id.zone_number_text))

        // A tap on a row selects its zone and asks for its details sheet.
        activity.findViewById<RecyclerView>(R.id.main_screen_recycler_view)!!.getChildAt(1).performClick()
        // Child 1 is the second laid-out row, which is 1002 after the filter.
        assertEquals("1002", viewModel.selectedZoneLive.value!!.number)
        assertEquals(FindParkingSharedViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET, viewModel.screenStateLive.value)
    }

    @Test
    fun aZoneNumberNotNearbyIsLookedUpAndAnUnknownOneSaysNoneFound() {
        val (activity, sheet) = show(BottomSheetManagerFragment())
        sheet.findParkingViewModel.postSearchQuery(location(49.2820, -123.1200))
        idle()

        val search = activity.findViewById<EditText>(R.id.search_zones_edit_text)!!
        search.setText("7700")
        idle()
        // The lookup follows the tap on the suggestion container after typing, and its answer
        // needs the idle that follows.
        activity.findViewById<View>(R.id.search_suggestion_container)!!.performClick()
        idle()
        assertEquals(listOf("7700"), rows(activity, R.id.zone_number_text))

        search.setText("9999")
        idle()
        activity.findViewById<View>(R.id.search_suggestion_container)!!.performClick()
        idle()
        assertEquals("No Zone found for \"9999\"", activity.findViewById<TextView>(R.id.message_text)!!.text.toString())
    }

    @Test
    fun anAddressSearchOffersPlacesAndAPickedPlaceListsTheZonesAroundIt() {
        // The search service gets the place before the sheet exists, so typing "airport" can match
        // it.
        SearchServices.instance.places.add(SearchItem("airport", "Airport Terminal", Point.fromLngLat(-123.1790, 49.1945), "CA"))
        val (activity, _) = showAddressSearch()

        activity.findViewById<EditText>(R.id.search_zones_edit_text)!!.setText("airport")
        idle()
        // The suggestions, then the title row of the places searched before.
        assertEquals(listOf("Airport Terminal", "NEAR ME"), rows(activity, R.id.text_suggestion))

        // Child 0 is the Airport Terminal suggestion; picking it lists the zones around its point,
        // here only 7700.
        activity.findViewById<RecyclerView>(R.id.main_screen_recycler_view)!!.getChildAt(0).performClick()
        idle()
        assertEquals(listOf("7700"), rows(activity, R.id.zone_number_text))
    }

    /** The sheet when the config turns address search on (the map tab passes that on before it shows the sheet). */
    private fun showAddressSearch(): Pair<AppCompatActivity, BottomSheetManagerFragment> {
        val (activity, first) = show(BottomSheetManagerFragment())
        first.findParkingViewModel.setLocationComponentOn(true)
        // The first sheet only serves to reach the view model. After it is removed, a new sheet is
        // added, so the new sheet is created with the location component already on.
        activity.supportFragmentManager.beginTransaction().remove(first).commitNow()
        val sheet = BottomSheetManagerFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, sheet).commitNow()
        idle()
        return activity to sheet
    }

    @Test
    fun aTappedPlaceShowsItsSheetWithItsBookingLinkAndCloseHidesIt() {
        val place = Feature.fromJson(
            """{"type":"Feature","geometry":{"type":"Point","coordinates":[-123.1000,49.2990]},
            "properties":{"name":"Harbour Garage","address":"12 Water St","spaces":120,
            "link":"https://example.org/book","link_title":{"en":"Book a space"}}}"""
        )
        val sheet = FindParkingBottomSheet()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, sheet).commitNow()
        // The feature is selected after commitNow, so the sheet's view exists when the selection
        // arrives. idle then lets the sheet fill in the name, address and button.
        sheet.findParkingViewModel.selectFeature(place)
        idle()

        assertEquals("Harbour Garage", activity.findViewById<TextView>(R.id.name_text)!!.text.toString())
        assertEquals("12 Water St", activity.findViewById<TextView>(R.id.address_text)!!.text.toString())
        // Selecting a place also moves the shared camera centre to the feature's own point.
        assertEquals(Point.fromLngLat(-123.1000, 49.2990), sheet.findParkingViewModel.cameraCenterLive.value)
        val book = activity.findViewById<TextView>(R.id.book_now_button)!!
        assertEquals(View.VISIBLE, book.visibility)
        // The button text comes from the "en" entry of link_title, and the click starts an intent
        // whose data is the feature's link.
        assertEquals("Book a space", book.text.toString())
        book.performClick()
        assertEquals("https://example.org/book", shadowOf(activity).nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.close_button)!!.performClick()
        idle()
        assertEquals(5, sheet.findParkingViewModel.poiSheetStateLive.value)
    }
}
