package analytics

import ui.base.BaseFragment

/** Screen tracking: a registered screen is logged as viewed, once; a tracked one each time, under its screen name. */
object Analytics {
    private val screens = mutableSetOf<BaseFragment>()

    fun register(screen: BaseFragment) {
        if (screens.add(screen)) screen.analytics().logEvent("screen_view")
    }

    /** The screen's view, under its screen name, each time it is shown. */
    fun trackScreen(screen: BaseFragment) = screen.analytics().trackScreen(screen.activity!!, screen.screenName, null)

    fun unregister(screen: BaseFragment) {
        screens.remove(screen)
    }
}
