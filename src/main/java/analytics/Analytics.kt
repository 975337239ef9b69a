package analytics

import ui.base.BaseFragment

/** Screen tracking: a registered screen is logged as viewed, once, under its screen name. */
object Analytics {
    private val screens = mutableSetOf<BaseFragment>()

    fun register(screen: BaseFragment) {
        if (screens.add(screen)) screen.analytics().logEvent("screen_view")
    }

    fun unregister(screen: BaseFragment) {
        screens.remove(screen)
    }
}
