package injection

import com.bluelinelabs.conductor.Controller
import dagger.android.DispatchingAndroidInjector

/** The Application that holds the injector of the app's Conductor controllers. */
interface ControllerInjectorOwner {
    fun androidInjector(): DispatchingAndroidInjector<Controller>
}
