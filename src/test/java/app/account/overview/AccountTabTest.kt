/*
 * Checks the account tab's menu and the screens its rows open, against a local backend started
 * once per class, with an account signed in before each test. Some tests host AccountFragment
 * alone in a bare activity, while others start PagerActivity and use waitFor until the tab's
 * recycler lists what they need. Rows are read by adapter position after a forced layout. Each
 * click's started intent is then turned into a ControllerActivity, whose router or views are
 * inspected. The menu depends on the remote config, which one test overrides through
 * RemoteConfigServer.
 */
package app.account.overview

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.remoteconfig.RemoteConfigServer
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.startSignedIn
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.visibleTexts
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import io.parking.core.ui.scenes.evCharging.EvChargingScene
import io.parking.core.ui.scenes.pager.PagerActivity
import licencePlate.entry.LicencePlateEntryController
import obrinix.ObriNixFragment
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
import testing.accountTab
import testing.layOut
import testing.router
import ui.resources.ResourcesController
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
        // Runs before each test, so the tab's requests carry a token from the start.
        TokenRepository(prefs).setToken(backend.app.openAccount("+15550100"))
    }

    /** Shows the account tab, once the config's answer has reached it. */
    private fun showAccountTab(): Pair<AppCompatActivity, RecyclerView> {
        // A plain AppCompatActivity hosts the fragment alone, without the pager's other tabs.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, AccountFragment())
            .commitNow()
        // Advances the main looper's clock by 500 ms in 10 ms steps, running delayed tasks as they
        // fall due. This lets the config's answer reach the menu before the recycler is read.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS) }
        return activity to activity.findViewById<RecyclerView>(R.id.recycler_view)!!
    }

    /**
     * menuItems holds only the items and not the header row, so its indexes are one less than
     * adapter positions.
     */
    private fun titles(recycler: RecyclerView): List<String> =
        (recycler.adapter as HomeMenuAdapter).menuItems.map { it.title }

    private fun row(recycler: RecyclerView, position: Int): RecyclerView.ViewHolder {
        // A row has a view holder only once it is laid out, so the recycler is scrolled to it and
        // given a 1000 by 1000 layout first. The !! fails at once if the row still has none.
        recycler.scrollToPosition(position)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        return recycler.findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun theMenuShowsTheDateHeaderAndTheItemsTheOperatorsConfigOffers() {
        val (_, recycler) = showAccountTab()

        // Gated parking, licence plate entry and EV charging go after Vehicles, Resources last.
        assertEquals(
            listOf("Account", "Parking history", "Payment", "Vehicles", "Gated parking", "Licence plate entry",
                "EV charging", "Support", "Resources"),
            titles(recycler)
        )
        // There are ten adapter rows for nine titles because position 0 is the header. Vehicles,
        // at index 3 in titles, is therefore row 4.
        assertEquals(10, recycler.adapter!!.itemCount)
        assertEquals("Welcome back", row(recycler, 0).itemView.findViewById<TextView>(R.id.two_text_subtitle_text)!!.text)
        assertEquals("Vehicles", row(recycler, 4).itemView.findViewById<TextView>(R.id.caption_text)!!.text)
    }

    /** A new user's tabs: the operator's items each open their screen, and Resources lists the operator's links. */
    @Test
    fun gatedParkingLicencePlateEvChargingAndResourcesOpenTheirScreensAndResourcesListsTheLinks() {
        val pager = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        var opened: ControllerActivity? = null
        for ((title, screen) in listOf("Gated parking" to ObriNixFragment::class.java,
            "Licence plate entry" to LicencePlateEntryController::class.java, "EV charging" to EvChargingScene::class.java,
            "Resources" to ResourcesController::class.java)) {
            var recycler: RecyclerView? = null
            // The pager loads the tab and its config asynchronously, so each pass waits until the
            // title is listed before clicking.
            waitFor("the account tab's $title") {
                recycler = accountTab(pager)?.view?.findViewById(R.id.recycler_view)
                recycler?.let { titles(it).contains(title) } == true
            }
            // The +1 skips the header row.
            row(recycler!!, titles(recycler!!).indexOf(title) + 1).itemView.performClick()
            // The click only records an intent on the pager; building ControllerActivity from that
            // intent is what brings up the screen.
            opened = Robolectric.buildActivity(ControllerActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()
            waitFor("the $title screen") { onTop(router(opened!!), screen) }
        }
        // After the loop, opened holds the last screen, Resources, whose link texts are read only
        // after a layout pass.
        waitFor("the links") { layOut(opened!!.window.decorView); visibleTexts(opened!!.window.decorView).containsAll(listOf("FAQ", "Parking rules")) }
    }

    /** An operator with EV charging but neither gated parking nor licence plate entry: the tab lists EV charging. */
    @Test
    fun evChargingAloneIsListed() {
        // Overrides the feature flags with EV charging alone; the finally block clears the
        // override so later tests see the default config.
        RemoteConfigServer.CHANGED["feature_flags"] = "{\"ev_charging_enabled\":true}"
        try {
            val pager = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
            var recycler: RecyclerView? = null
            waitFor("the account tab's EV charging") {
                recycler = accountTab(pager)?.view?.findViewById(R.id.recycler_view)
                recycler?.let { titles(it).contains("EV charging") } == true
            }
            assertFalse(titles(recycler!!).contains("Gated parking"))
        } finally {
            RemoteConfigServer.CHANGED.clear()
        }
    }

    @Test
    fun anItemOpensItsScreenInControllerActivity() {
        val (activity, recycler) = showAccountTab()

        // Row 4 is Vehicles, as the first test's header offset shows.
        row(recycler, 4).itemView.performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity::class.java.name, started.component!!.className)
        assertEquals(ControllerKey.VEHICLES_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
    }

    /** Parking history, as a user opens it: the app started signed in with [token], the account tab's item. */
    private fun parkingHistory(token: String): Pair<ControllerActivity, RecyclerView> {
        val pager = startSignedIn(token)
        var menu: RecyclerView? = null
        // Waits for at least six rows, which is enough for row 2, Parking history, to exist once
        // the menu has loaded.
        waitFor("the account tab") {
            menu = accountTab(pager)?.view?.findViewById(R.id.recycler_view)
            (menu?.adapter?.itemCount ?: 0) >= 6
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
        // OLD111 ended 240 minutes ago (started 300 ago for 60) and NEW222 ended 60 ago. RUN333 is
        // still running, so history shows two cards, with NEW222 first.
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
        // The detail opens for the clicked card's session by id; 0 is only the fallback when the
        // extra is absent.
        assertEquals(older, opened.getLongExtra("BUNDLE_SESSION_ID", 0))
        val detail = Robolectric.buildActivity(ControllerActivity::class.java, opened).setup().get()
        waitFor("the session's detail") { layOut(detail.window.decorView); visibleTexts(detail.window.decorView).any { it.contains("OLD111") } }
        // Back finishes the detail alone and leaves the history open beneath it.
        detail.onBackPressedDispatcher.onBackPressed()
        assertTrue(detail.isFinishing)
        assertFalse(history.isFinishing)
    }

    @Test
    fun parkingHistoryOfAnAccountWithNoEndedSessionSaysSo() {
        val token = backend.app.openAccount("+15550111")
        // The account's only session still runs, so history has nothing ended to show.
        backend.sessions.park(token, "101", "app", "RUN444", null, -10, 60)
        val (history, list) = parkingHistory(token)

        waitFor("the empty state") { history.findViewById<View>(R.id.parking_history_empty)!!.visibility == View.VISIBLE }
        assertEquals("No past parking sessions yet", history.findViewById<TextView>(R.id.parking_history_empty)!!.text.toString())
        assertEquals(0, list.adapter!!.itemCount)
    }
}
