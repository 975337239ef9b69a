/*
 * Starts PagerActivity signed in to a fresh account on a local backend shared by the class, and
 * lets the main looper settle. It then taps the tab's start-new-session button through a testing
 * helper and checks that the intent it started asks ControllerActivity for the create-session
 * controller.
 */
package activesession

import android.content.Context
import backend.Backend
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.idle
import testing.tapStartNewSession

/** The tab's new-session sheet: its start button opens the create-session screen. */
@RunWith(RobolectricTestRunner::class)
class NewSessionSheetTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    @Test
    fun startNewSessionOpensTheCreateSessionScreen() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        val token = backend.app.openAccount("+15550161")
        TokenRepository(prefs).setToken(token)

        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        idle()
        // started may be null, hence the safe call; a null then fails the equality check.
        val started = tapStartNewSession(activity)
        assertEquals(ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER, started?.getSerializableExtra("CONTROLLER_KEY"))
    }
}
