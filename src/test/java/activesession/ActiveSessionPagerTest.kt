/*
 * Starts PagerActivity for a user who already has an active session on the local backend. It
 * checks that the sessions carousel shows its header and the session's zone. The token is written
 * to the "parking" preferences before the activity is built, so the app starts signed in. The test
 * then waits, lays out the carousel by hand and reads every text in it.
 */
package activesession

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import io.parking.core.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The active-sessions tab as the signed-in user meets it: PagerActivity's sessions page. */
@RunWith(RobolectricTestRunner::class)
class ActiveSessionPagerTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /** Lets the backend's answers arrive (they come on other threads) and the main thread run them. */
    private fun idle() = repeat(100) {
        // Sleeping first gives backend replies real time to arrive; the looper then runs what they
        // posted. 100 rounds take at least 1 s.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theSessionsTabListsTheActiveSessionStartedForTheUser() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        val token = backend.app.openAccount("+15550160")
        TokenRepository(prefs).setToken(token)
        // The session exists before the activity starts, so the first load already includes it.
        backend.sessions.park(token, "101", "app", "TAB123", null, -15, 60)

        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        idle()

        val carousel = activity.findViewById<View>(R.id.carousel)!!
        // The carousel is measured at an exact 1080 px width with unbounded height and laid out at
        // that size before its texts are read. The second idle lets work started by the layout
        // finish.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        carousel.layout(0, 0, 1080, carousel.measuredHeight)
        idle()
        val shown = texts(carousel)
        // The text list is the failure message, so a failing run shows what was on screen.
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.active_sessions_header)))
        assertTrue(shown.toString(), shown.any { it.contains("101") })
    }
}
