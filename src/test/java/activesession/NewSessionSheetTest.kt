package activesession

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import backend.Backend
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The tab's new-session sheet (E1): its start button opens the create-session screen. */
@RunWith(RobolectricTestRunner::class)
class NewSessionSheetTest {
    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    /** Lets the backend's answers arrive and the main thread run them. */
    private fun idle() = repeat(100) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
    }

    private fun findSheet(fragments: List<Fragment>): NewSessionBottomSheetFragment? {
        for (f in fragments) {
            if (f is NewSessionBottomSheetFragment) return f
            findSheet(f.childFragmentManager.fragments)?.let { return it }
        }
        return null
    }

    @Test
    fun startNewSessionOpensTheCreateSessionScreen() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE)
        val token = backend.app.openAccount("+15550161")
        TokenRepository(prefs).setToken(token)

        val activity = Robolectric.buildActivity(PagerActivity::class.java).setup().get()
        idle()
        val sheet = findSheet(activity.supportFragmentManager.fragments)
        assertNotNull(sheet)
        val view = sheet!!.requireView()
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        idle()
        // A tap on the sheet's start button (the first button of its compose view, at the top).
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540f, 28f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 540f, 28f, 0))
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControllerActivity.Companion.ControllerKey.CREATE_SESSION_CONTROLLER, started?.getSerializableExtra("CONTROLLER_KEY"))
    }
}
