package ui.session.ratepicker

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.rate.viewmodel.AddTimeFragment
import backend.Backend
import io.parking.core.R
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.layOut
import testing.signIn

/** The v3 duration picker as the sessions tab's add-time sheet hosts it, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RatePickerV3Test {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private fun addTimeSheet(fragments: List<Fragment>): AddTimeFragment? = fragments.firstNotNullOfOrNull {
        it as? AddTimeFragment ?: addTimeSheet(it.childFragmentManager.fragments)
    }

    /** A button a user can see and tap: enabled and drawn. */
    private fun shown(button: View) = button.isEnabled && button.alpha > 0f

    private fun tap(button: View) {
        assertTrue(shown(button))
        button.performClick()
    }

    @Test
    fun fromAQuarterHourPlusAddsAnHourAndAQuarterHourMinusIsHiddenAndConfirmAsksTheQuote() {
        val token = signIn(backend, "+12025550177")
        val sessionId = backend.sessions.park(token, "303", "app", "ABC123", null, -10, 60)

        // The sessions tab: the running session's add-time button, which takes taps once its clock has ticked.
        val tabs = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        var addTime: AddTimeFragment? = null
        waitFor("the add-time sheet") {
            layOut(tabs.window.decorView)
            tabs.findViewById<View>(R.id.card_title)?.takeIf { it.isShown }?.performClick()
            addTime = addTimeSheet(tabs.supportFragmentManager.fragments)
            addTime?.childFragmentManager?.findFragmentByTag("RATE_PICKER_V3_FRAGMENT")?.view != null
        }
        val picker = addTime!!.childFragmentManager.findFragmentByTag("RATE_PICKER_V3_FRAGMENT")!!.requireView()
        val hours = picker.findViewById<View>(R.id.hours)!!
        val minutes = picker.findViewById<View>(R.id.minutes)!!

        // The picker starts at the rate's shortest time, a quarter hour: nothing to take off.
        waitFor("first duration") { addTime!!.viewModel.duration.value == 15L }
        assertEquals(listOf(false, false), listOf(shown(hours.findViewById(R.id.down)!!), shown(minutes.findViewById(R.id.down)!!)))

        tap(hours.findViewById(R.id.up)!!)
        waitFor("an hour more") { addTime!!.viewModel.duration.value == 75L }
        tap(minutes.findViewById(R.id.up)!!)
        waitFor("a quarter hour more") { addTime!!.viewModel.duration.value == 90L }
        assertEquals(4.50f, addTime!!.viewModel.parkingFee.value!!, 0.001f)
        assertEquals("1", hours.findViewById<TextView>(R.id.value)!!.text.toString())
        assertEquals("30", minutes.findViewById<TextView>(R.id.value)!!.text.toString())
        assertTrue(shown(hours.findViewById(R.id.down)!!) || shown(minutes.findViewById(R.id.down)!!))

        tabs.findViewById<View>(R.id.buttonConfirm)!!.performClick()
        // The tab has asked for the notification permission first: checkout is the screen started after it.
        var quote: android.os.Bundle? = null
        waitFor("checkout") { shadowOf(tabs).nextStartedActivity?.getBundleExtra("ADD_TIME_BUNDLE_KEY")?.also { quote = it } != null }
        assertTrue(backend.log.contains("POST /quotes -> 200"))
        assertEquals(sessionId, quote!!.getLong("BUNDLE_SESSION_ID"))
        assertTrue(quote!!.getLong("BUNDLE_QUOTE_ID") > 0)
    }
}
