/*
 * Sends screen views and events to Firebase Analytics; a screen view is logged as a screen_view
 * event with its name and class.
 */
package analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** [AnalyticsTracker] on Firebase Analytics; a screen view is the screen_view event. */
class AnalyticsTrackerImpl(context: Context) : AnalyticsTracker {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun trackScreen(activity: Activity, screenName: String, screenClass: String?) {
        val params = Bundle()
        params.putString("screen_name", screenName)
        // With no screen class given, the activity's simple class name is used, e.g. MainActivity
        // for an activity of that class.
        params.putString("screen_class", screenClass ?: activity.javaClass.simpleName)
        firebaseAnalytics.logEvent("screen_view", params)
    }

    override fun logEvent(name: String, params: Bundle?) {
        firebaseAnalytics.logEvent(name, params)
    }
}
