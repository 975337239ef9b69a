package base

import android.app.Activity
import android.app.Application
import android.app.Service
import androidx.fragment.app.Fragment
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import javax.inject.Inject

/**
 * An Application that injects itself in onCreate, with the component its subclass builds, and
 * then injects the app's activities, services and fragments.
 */
abstract class InjectingApplication : Application() {
    @Inject
    lateinit var activityInjector: DispatchingAndroidInjector<Activity>
    @Inject
    lateinit var serviceInjector: DispatchingAndroidInjector<Service>
    @Inject
    lateinit var fragmentInjector: DispatchingAndroidInjector<Fragment>

    abstract fun applicationInjector(): AndroidInjector<out InjectingApplication>

    override fun onCreate() {
        super.onCreate()
        @Suppress("UNCHECKED_CAST")
        (applicationInjector() as AndroidInjector<InjectingApplication>).inject(this)
    }
}
