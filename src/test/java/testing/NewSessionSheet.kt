package testing

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import activesession.NewSessionBottomSheetFragment
import io.parking.core.ui.scenes.pager.PagerActivity
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Lets the backend's answers arrive (they come on other threads) and the main thread run them. */
fun idle() = repeat(100) {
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

/**
 * Taps the sessions tab's start button (the first button of its new-session sheet's compose view,
 * at the top) and gives the screen it starts.
 */
fun tapStartNewSession(activity: PagerActivity): Intent? {
    val view = findSheet(activity.supportFragmentManager.fragments)!!.requireView()
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 1920)
    idle()
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540f, 28f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 540f, 28f, 0))
    idle()
    return shadowOf(activity).nextStartedActivity
}

/** The texts a view shows, its own or its children's, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
