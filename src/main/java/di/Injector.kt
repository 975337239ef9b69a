package di

import com.bluelinelabs.conductor.Controller
import injection.ControllerInjectorOwner

/** Injects a Conductor controller through the application's controller injector. */
object Injector {
    fun inject(controller: Controller) {
        (controller.activity!!.application as ControllerInjectorOwner).androidInjector().inject(controller)
    }
}
