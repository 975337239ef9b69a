package navigation

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction

/** Opens a screen of the create-session flow over the current one. */
object SessionNavigator {
    fun push(router: Router, controller: Controller) = router.pushController(RouterTransaction.with(controller))
}
