/*
 * Drives the create-session flow under Robolectric against a Backend that the companion starts
 * once for the class. Before each test an account is opened and its token stored where the app's
 * client reads it. ControllerActivity is then opened, either from the intent the sessions tab's
 * start button gives or directly with the create-session key. The CreateSessionController is
 * reached through the Conductor router on the activity's content view. Helpers type into fields
 * and send the keyboard's done action, tap picker rows and loading buttons, and idle after each
 * step. The tests check shown texts, view-model state and the intent started for checkout.
 */
package app.parking

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel.Screen
import backend.Backend
import com.bluelinelabs.conductor.Conductor
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.vehicle.VehicleRepositoryTest
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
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
import testing.await
import testing.idle
import testing.tapStartNewSession
import testing.texts
import java.net.HttpURLConnection
import java.net.URL

/**
 * Creating a session: from the sessions tab's start button, a zone by number, a vehicle
 * or a space, a duration and the stand-in's quote, to checkout; then the rules of the flow's
 * steps (a closed zone, a number several zones share, a space zone, a refused quote).
 */
@RunWith(RobolectricTestRunner::class)
class CreateSessionTest {
    /**
     * One Backend serves every test in the class and is stopped after the last one.
     */
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Set before each test; addCard sends it as the bearer token.
     */
    private lateinit var token: String

    @Before
    fun signIn() {
        token = backend.app.openAccount("+15550188")
        // Stored in the same "parking" preferences the app reads its token from, so screens opened
        // afterwards are signed in.
        TokenRepository(context.getSharedPreferences("parking", Context.MODE_PRIVATE)).setToken(token)
    }

    /** Saves a card for the account on the backend, as another device would. */
    private fun addCard(number: String) {
        // The card is posted straight to the backend, bypassing the app's client; any response but
        // 200 fails the test.
        val connection = URL("http://127.0.0.1:8765/cards").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"number":"$number","cvv":"123","expMonth":"10","expYear":"2031","zipCode":"90210"}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    /** The screen ControllerActivity hosts for [intent], and the create-session controller at its root. */
    private fun open(intent: Intent): Pair<Activity, CreateSessionController> {
        val activity = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup().get()
        // setup brings the activity to resumed, and idling lets the controller's first loads
        // finish.
        idle()
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The content view's first child is the container the activity's router uses. Attaching to
        // the same activity and container hands back that router, and the root of its backstack is
        // the controller.
        return activity to Conductor.attachRouter(activity, container, null).backstack.first().controller as CreateSessionController
    }

    /**
     * Opens the flow directly with the create-session key, without going through the tab.
     */
    private fun createSession() = open(Intent(context, ControllerActivity::class.java).putExtra("CONTROLLER_KEY", ControllerKey.CREATE_SESSION_CONTROLLER))

    /** Types [number] in the zone field and sends it with the keyboard's done. */
    private fun enterZone(activity: Activity, number: String, field: Int = R.id.editParkingZone) {
        val edit = activity.findViewById<EditText>(field)!!
        edit.setText(number)
        // Setting the text alone submits nothing; the done action starts the lookup, and idling
        // lets its result show.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /** Taps the first row of the picker's list. */
    private fun tapFirstRow(activity: Activity, picker: Int) {
        val recycler = activity.findViewById<ViewGroup>(picker)!!.findViewById<RecyclerView>(R.id.card_picker_recycler_view)!!
        // A RecyclerView makes no rows until it is measured and laid out, so it is given 1000 by
        // 2000 before its first child is clicked.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        recycler.getChildAt(0).performClick()
        idle()
    }

    private fun tapButton(activity: Activity, id: Int) {
        // LoadingButton wraps an inner Button, and the click has to go to that inner button.
        activity.findViewById<LoadingButton>(id)!!.button!!.performClick()
        idle()
    }

    @Test
    fun aZoneByNumberAVehicleAndADurationGetTheZonesQuoteWhichConfirmTakesToCheckout() {
        // The vehicle is added before the flow opens, so the vehicle picker has a row to tap.
        await(VehicleRepositoryTest.repository(RuntimeEnvironment.getApplication()).addNew("CA", "7ABC123", null, null))
        val tabs = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        idle()
        // tapStartNewSession returns the intent the tab starts; open then runs that intent in a
        // new ControllerActivity.
        val (activity, controller) = open(tapStartNewSession(tabs)!!)

        // An unknown number leaves the flow on zone entry and shows the error under the field.
        enterZone(activity, "9999")
        assertEquals("There is no zone with this number.", text(activity, R.id.parking_zone_error))

        // Stadium Lot is paid by plate: its number, then a vehicle.
        enterZone(activity, "5500")
        tapFirstRow(activity, R.id.vehicleSelectLayout)
        assertEquals("5500", text(activity, R.id.zone_number_text))
        assertEquals("7ABC123", text(activity, R.id.plate_text))

        // Two hours on the duration picker's shortcut, then continue: the stand-in's quote at $2.50 an hour.
        twoHoursThenContinue(activity)
        // Two hours at $2.50 gives a total of 5.00, compared within 0.001 because it is a float.
        // The action button shows that total as its text.
        val quote = controller.viewModel.getViewStateLiveData().value!!.quote!!
        assertEquals(5.00f, quote.total, 0.001f)
        assertEquals("$5.00", activity.findViewById<LoadingButton>(R.id.action_button)!!.buttonText.toString())

        tapButton(activity, R.id.action_button)
        // Confirming only records the started intent; it must carry the payment controller's key
        // and, in its bundle, the quote id, the zone and, for this plate-paid zone, the plate in
        // the space-or-plate slot.
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerKey.CONFIRM_PAYMENT_CONTROLLER, checkout.getSerializableExtra("CONTROLLER_KEY"))
        val bundle = checkout.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!
        assertEquals(quote.id, bundle.getLong("BUNDLE_QUOTE_ID"))
        assertEquals("5500", bundle.getString("BUNDLE_ZONE_NUMBER"))
        assertEquals("7ABC123", bundle.getString("BUNDLE_SPACE_OR_LPN"))
    }

    /** Two hours on the duration picker's shortcut, then continue. */
    private fun twoHoursThenContinue(activity: Activity) {
        val shortcuts = activity.findViewById<ViewGroup>(R.id.shortcut_picker)!!
        (0 until shortcuts.childCount).map { shortcuts.getChildAt(it) as TextView }.first { it.text == "2 h" }.performClick()
        idle()
        tapButton(activity, R.id.continue_button)
    }

    /** Checkout: the quote's screen shows what is paid and pays it with the card on file; the sessions tab then lists it. */
    @Test
    fun checkoutShowsTheQuoteAndPaysItWithTheCardOnFileThenTheSessionsTabListsTheSession() {
        // The card is added on the backend before anything loads, so checkout can list it.
        addCard("4111111111111111")
        await(VehicleRepositoryTest.repository(RuntimeEnvironment.getApplication()).addNew("CA", "8PAY123", null, null))
        val tabs = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        idle()
        val (activity, _) = open(tapStartNewSession(tabs)!!)
        enterZone(activity, "5500")
        tapFirstRow(activity, R.id.vehicleSelectLayout)
        twoHoursThenContinue(activity)
        tapButton(activity, R.id.action_button)

        // Robolectric only records the intent the action button started, so it is run here as a
        // new activity.
        val checkout = Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        // texts collects the strings shown under a view. That list is also the failure message, so
        // a miss shows what was there.
        val shown = texts(checkout.findViewById(R.id.details_view)!!)
        assertTrue(shown.toString(), shown.containsAll(listOf("5500", "Stadium Lot", "8PAY123", "$5.00")))
        // The card on file is recognised by its last four digits.
        assertTrue(texts(checkout.findViewById(R.id.payment_selector)!!).any { it.contains("1111") })

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tapButton(checkout, R.id.confirm_button)
        // A finishing activity is taken as the payment having gone through and checkout having
        // closed.
        assertTrue(checkout.isFinishing)

        // A fresh tab loads the sessions again.
        val again = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        idle()
        val carousel = again.findViewById<View>(R.id.carousel)!!
        // The carousel is measured at 1080 wide with unbounded height and laid out at its measured
        // height so its pages build their views before their texts are read.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        carousel.layout(0, 0, 1080, carousel.measuredHeight)
        idle()
        assertTrue(texts(carousel).toString(), texts(carousel).any { it.contains("5500") })
    }

    @Test
    fun aClosedZoneIsRefusedAndANumberSeveralZonesShareAsksWhichOne() {
        val (activity, controller) = createSession()

        // A closed zone shows its error and keeps the screen on zone entry.
        enterZone(activity, "8800")
        assertEquals("This zone is closed right now.", text(activity, R.id.parking_zone_error))
        assertEquals(Screen.ENTER_ZONE, controller.viewModel.getViewStateLiveData().value!!.screen)

        // Number 100 is shared by zones 1001 and 1002, so a dialog lists both in that order.
        enterZone(activity, "100")
        val dialog = controller.dialog!!
        val zones = dialog.findViewById<ListView>(R.id.custom_multi_zone_dialog_list_view_zones)!!
        assertEquals(listOf("1001", "1002"), (0 until zones.adapter.count).map { (zones.adapter.getItem(it) as zonelist.ZoneOption).zone.number })
        // performItemClick needs a view, so the adapter builds the one for position 1. That
        // chooses the second zone, which the select button then applies.
        zones.performItemClick(zones.adapter.getView(1, null, zones), 1, 1)
        dialog.findViewById<Button>(R.id.custom_multi_zone_dialog_button_select)!!.performClick()
        idle()
        assertEquals("1002", controller.viewModel.getViewStateLiveData().value!!.selectedZone!!.number)
    }

    @Test
    fun aSpaceZoneAsksForAnExistingSpaceBeforeTheDurationAndARefusedQuoteReturnsToIt() {
        val (activity, controller) = createSession()

        // Zone 1001 takes a space, so the flow moves to space entry rather than vehicle choice.
        enterZone(activity, "1001")
        assertEquals(Screen.ENTER_SPACE, controller.viewModel.getViewStateLiveData().value!!.screen)
        // The space is typed in zoneLabel with the same done action. 999 is refused with an error,
        // while 12 is accepted and moves on to the rate.
        enterZone(activity, "999", R.id.zoneLabel)
        assertEquals("There is no space with this number.", text(activity, R.id.error_label))
        enterZone(activity, "12", R.id.zoneLabel)
        val state = controller.viewModel.getViewStateLiveData().value!!
        assertEquals(Screen.ENTER_RATE, state.screen)
        assertEquals("12", state.selectedSpace!!.number)
        assertEquals("12", text(activity, R.id.space_number_text))

        // Longer than the rate sells: the stand-in refuses the quote and the duration is asked again.
        controller.viewModel.selectDuration(state.rate!!.maxDuration + 60)
        idle()
        val refused = controller.viewModel.getViewStateLiveData().value!!
        assertEquals(Screen.ENTER_RATE, refused.screen)
        assertTrue(refused.errorMessage!!.contains("bad_request"))
        assertEquals(null, refused.quote)
    }
}
