package tracking

import analytics.AnalyticsTracker
import events.EventParams

/** Logs the screens a user reaches, by their analytics name. */
class ScreenTracker(private val analytics: AnalyticsTracker) {

    enum class Screen(val screenName: String) { CREATE_SESSION_SCREEN("create_session") }

    fun trackScreen(screen: Screen) = analytics.logEvent("screen_view", EventParams.of("screen_name" to screen.screenName))
}
