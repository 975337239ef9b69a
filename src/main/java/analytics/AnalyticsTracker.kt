package analytics

import android.app.Activity
import android.os.Bundle

/** Sends the app's screen views and events to analytics. */
interface AnalyticsTracker {
    fun trackScreen(activity: Activity, screenName: String, screenClass: String?)

    fun logEvent(name: String, params: Bundle? = null)
}
