package app.account.overview

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.startSignedIn
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import testing.accountTab
import testing.layOut

/** The account tab: its menu as the config shapes it, and the screens its items open. */
@RunWith(RobolectricTestRunner::class)
class AccountTabTest {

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
        TokenRepository(prefs).setToken(backend.app.openAccount("+15550100"))
    }

    /** Shows the account tab; [remoteValues], when given, are the config values it reads. */
    private fun showAccountTab(remoteValues: Map<String, Any>? = null): Pair<AppCompatActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, AccountFragment())
            .commitNow()
        // The config load is on its way; the values are read when its answer reaches the screen.
        remoteValues?.let { FirebaseRemoteConfig.getInstance().setDefaultsAsync(it) }
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS) }
        return activity to activity.findViewById<RecyclerView>(R.id.recycler_view)!!
    }

    private fun titles(recycler: RecyclerView): List<String> =
        (recycler.adapter as HomeMenuAdapter).menuItems.map { it.title }

    private fun row(recycler: RecyclerView, position: Int): RecyclerView.ViewHolder {
        recycler.scrollToPosition(position)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        return recycler.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun theMenuShowsTheDateHeaderAndTheFiveItemsOfTheDefaultConfig() {
        val (_, recycler) = showAccountTab()

        assertEquals(listOf("Account", "Parking history", "Payment", "Vehicles", "Support"), titles(recycler))
        assertEquals(6, recycler.adapter!!.itemCount)
        assertEquals("Welcome back", row(recycler, 0).itemView.findViewById<TextView>(R.id.two_text_subtitle_text)!!.text)
        assertEquals("Vehicles", row(recycler, 4).itemView.findViewById<TextView>(R.id.caption_text)!!.text)
    }

    @Test
    fun gatedParkingLicencePlateAndEvChargingGoAfterVehiclesAndCurbsideSosLastWhenTheConfigEnablesThem() {
        val flags = """{"gated_parking_enabled":true,"licence_plate_entry_enabled":true,"ev_charging_enabled":true,"curbside_sos_enabled":true}"""
        val (_, recycler) = showAccountTab(mapOf("feature_flags" to flags))

        assertEquals(
            listOf("Account", "Parking history", "Payment", "Vehicles", "Gated parking", "Licence plate entry",
                "EV charging", "Support", "Curbside SOS"),
            titles(recycler)
        )
    }

    @Test
    fun anItemOpensItsScreenInControllerActivity() {
        val (activity, recycler) = showAccountTab()

        row(recycler, 4).itemView.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity::class.java.name, started.component!!.className)
        assertEquals(ControllerKey.VEHICLES_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
    }

    /** Parking history, as a user opens it: the app started signed in with [token], the account tab's item. */
    private fun parkingHistory(token: String): Pair<ControllerActivity, RecyclerView> {
        val pager = startSignedIn(token)
        var menu: RecyclerView? = null
        waitFor("the account tab") {
            menu = accountTab(pager)?.view?.findViewById(R.id.recycler_view)
            menu?.adapter?.itemCount == 6
        }
        val item = row(menu!!, 2).itemView
        assertEquals("Parking history", item.findViewById<TextView>(R.id.caption_text)!!.text)
        item.performClick()
        val history = Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()
        return history to history.findViewById(R.id.list)!!
    }

    @Test
    fun parkingHistoryListsTheEndedSessionsLatestFirstAndACardOpensItsDetail() {
        val token = backend.app.openAccount("+15550110")
        val older = backend.sessions.park(token, "101", "app", "OLD111", null, -300, 60)
        backend.sessions.park(token, "303", "app", "NEW222", null, -120, 60)
        backend.sessions.park(token, "101", "app", "RUN333", null, -10, 60)
        val (history, list) = parkingHistory(token)

        waitFor("the ended sessions") { list.adapter?.itemCount == 2 }
        layOut(history.window.decorView)
        val cards = (0 until 2).map { row(list, it).itemView }
        assertEquals(listOf("NEW222", "OLD111"), cards.map { it.findViewById<TextView>(R.id.vehicle_text)!!.text.toString() })
        assertEquals("Zone 101", cards[1].findViewById<TextView>(R.id.location_text)!!.text.toString())
        assertEquals(View.GONE, history.findViewById<View>(R.id.parking_history_empty)!!.visibility)

        cards[1].findViewById<View>(R.id.session_card)!!.performClick()
        val opened = shadowOf(history).nextStartedActivity
        assertEquals(ControllerKey.SESSION_DETAIL_CONTROLLER, opened.getSerializableExtra("CONTROLLER_KEY"))
        assertEquals(older, opened.getLongExtra("BUNDLE_SESSION_ID", 0))
        val detail = Robolectric.buildActivity(ControllerActivity::class.java, opened).setup().get()
        waitFor("the session's detail") { layOut(detail.window.decorView); visibleTexts(detail.window.decorView).any { it.contains("OLD111") } }
        detail.onBackPressedDispatcher.onBackPressed()
        assertTrue(detail.isFinishing)
        assertFalse(history.isFinishing)
    }

    @Test
    fun parkingHistoryOfAnAccountWithNoEndedSessionSaysSo() {
        val token = backend.app.openAccount("+15550111")
        backend.sessions.park(token, "101", "app", "RUN444", null, -10, 60)
        val (history, list) = parkingHistory(token)

        waitFor("the empty state") { history.findViewById<View>(R.id.parking_history_empty)!!.visibility == View.VISIBLE }
        assertEquals("No past parking sessions yet", history.findViewById<TextView>(R.id.parking_history_empty)!!.text.toString())
        assertEquals(0, list.adapter!!.itemCount)
    }
}
