/*
 * Builds a fresh main or plain navigation event handler on each call, keeping no state between
 * calls.
 */
package app.factory

import main.MainNavigationEventHandler
import navigation.NavigationEventHandler

class ScreenFactory {
    
    fun createMainNavigationEventHandler(): MainNavigationEventHandler {
        return MainNavigationEventHandler()
    }

    fun createNavigationEventHandler(): NavigationEventHandler =
        NavigationEventHandler()

}
