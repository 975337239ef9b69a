/*
 * Opens the support screen in a Robolectric ControllerActivity, signed in against a backend that
 * is started once for the class. It then checks the menu's captions and what a tap on each of two
 * rows puts on top of the activity's router. Each test builds the activity through openSupport,
 * finds rows by caption with rows, and taps the item view that row returns. waitFor polls for rows
 * and documents that arrive after setup.
 */
package app.support.menu

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.ReportProblemController
import backend.Backend
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import documents.DocumentController
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.onTop
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Companion.ControllerKey
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The support menu: its items, the terms it shows, and the way to report a problem. */
@RunWith(RobolectricTestRunner::class)
class SupportMenuTest {

    companion object {
        private lateinit var backend: Backend

        /**
         * One backend serves every test in the class: it is started before the first test and
         * stopped after the last.
         */
        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    @Before
    fun signIn() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        // This runs before each test, so the token is already stored in the "parking" preferences
        // when openSupport builds the activity.
        TokenRepository(prefs).setToken(backend.app.openAccount("+12015550301"))
    }

    private fun openSupport(): Pair<ControllerActivity, RecyclerView> {
        // setup() takes the activity through create, start and resume, and the CONTROLLER_KEY
        // extra picks the support controller.
        val activity = Robolectric.buildActivity(
            ControllerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
                .putExtra("CONTROLLER_KEY", ControllerKey.SUPPORT_CONTROLLER)
        ).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        return activity to recycler
    }

    /** The row at [position], scrolled to (each row is as tall as the list). */
    private fun row(recycler: RecyclerView, position: Int): android.view.View {
        recycler.scrollToPosition(position)
        // The measure and the 1000 by 1000 layout apply the scroll and bind a holder for position;
        // if no holder is bound, the !! throws.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The menu's rows' positions by their captions. */
    private fun rows(recycler: RecyclerView): Map<String, Int> =
        (0 until (recycler.adapter?.itemCount ?: 0)).associateBy {
            // Keys are captions and values are positions, so a repeated caption keeps its last
            // position, and an empty or missing adapter gives an empty map. Each call visits every
            // row, which leaves the list scrolled to the last one.
            row(recycler, it).findViewById<TextView>(R.id.caption_text)!!.text.toString()
        }

    /**
     * The router field is private, so it is read by reflection.
     */
    private fun router(activity: ControllerActivity): Router =
        ControllerActivity::class.java.getDeclaredField("router").let { it.isAccessible = true; it.get(activity) as Router }

    @Test
    fun reportAProblemOpensTheReportScreen() {
        val (activity, recycler) = openSupport()
        try {
            waitFor("the menu") { "Report a problem" in rows(recycler) }
        } catch (e: AssertionError) {
            // If the wait fails with an AssertionError, that error is rethrown with the captions
            // seen and the adapter's item count, and the first error is kept as its cause.
            throw AssertionError("rows: " + rows(recycler).keys + ", items: " + recycler.adapter?.itemCount, e)
        }
        // Only the presence of these rows is checked, not their order.
        assertTrue(rows(recycler).keys.containsAll(listOf("Terms of use", "Privacy policy", "Call us")))

        row(recycler, rows(recycler).getValue("Report a problem")).performClick()
        waitFor("the report screen") { onTop(router(activity), ReportProblemController::class.java) }
    }

    @Test
    fun termsShowTheServersTermsOfService() {
        val (activity, recycler) = openSupport()
        waitFor("the menu") { "Terms of use" in rows(recycler) }
        // The documents load with the menu and the tap reads them when it comes: before they are
        // in, a tap does nothing.
        waitFor("the documents") {
            row(recycler, rows(recycler).getValue("Terms of use")).performClick()
            onTop(router(activity), DocumentController::class.java)
        }
        val shown = io.parking.core.ui.activities.SignInFlow.top(router(activity)) as DocumentController
        assertTrue(shown.args.getString("content")!!.contains("Pay for the time you park."))
    }
}
