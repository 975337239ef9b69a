package ui.session.ratepicker

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.rate.viewmodel.AddTimeFragment
import backend.Backend
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The v3 duration picker (D2) as add time (E3) hosts it, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RatePickerV3Test {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private fun <T : Any> waitFor(what: String, value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun theHourButtonAddsAnHourToTheChosenTimeAndConfirmAsksTheQuoteForIt() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        val token = backend.app.openAccount("+12025550177")
        TokenRepository(prefs).setToken(token)
        val sessionId = backend.sessions.park(token, "303", "app", "ABC123", null, -10, 60)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val addTime = AddTimeFragment.newInstance(sessionId, true)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, addTime).commitNow()
        val picker = waitFor("picker") {
            addTime.childFragmentManager.findFragmentByTag("RATE_PICKER_V3_FRAGMENT")?.view
        }
        // The picker starts at the rate's shortest time, a quarter hour.
        waitFor("first duration") { addTime.viewModel.duration.value }
        assertEquals(15L, addTime.viewModel.duration.value)

        picker.findViewById<View>(R.id.hours)!!.findViewById<View>(R.id.up)!!.performClick()
        waitFor("an hour more") { addTime.viewModel.duration.value?.takeIf { it == 75L } }
        assertEquals(3.75f, addTime.viewModel.parkingFee.value!!, 0.001f)
        assertEquals("1", picker.findViewById<View>(R.id.hours)!!.findViewById<TextView>(R.id.value)!!.text.toString())
        assertEquals("15", picker.findViewById<View>(R.id.minutes)!!.findViewById<TextView>(R.id.value)!!.text.toString())

        activity.findViewById<View>(R.id.buttonConfirm)!!.performClick()
        val checkout = waitFor("checkout") { shadowOf(activity).nextStartedActivity }
        assertTrue(backend.log.contains("POST /quotes -> 200"))
        val quote = checkout.getBundleExtra("ADD_TIME_BUNDLE_KEY")!!
        assertEquals(sessionId, quote.getLong("BUNDLE_SESSION_ID"))
        assertTrue(quote.getLong("BUNDLE_QUOTE_ID") > 0)
    }
}
