package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Logs a screen's events to analytics, each with the screen's name. */
class AnalyticsTracker(context: Context, private val screen: String) {
    private val firebase = FirebaseAnalytics.getInstance(context)

    fun logEvent(name: String, params: Bundle? = null) {
        firebase.logEvent(name, (params ?: Bundle()).apply { putString("screen", screen) })
    }
}
