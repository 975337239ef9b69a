/*
 * Declares a Dagger injector for BaseParkingApplication, whose Builder takes the application
 * instance before build.
 */
package app

import dagger.android.AndroidInjector
import io.parking.core.BaseParkingApplication

interface AppSubcomponent : AndroidInjector<BaseParkingApplication> {

    interface Builder {
        fun application(application: BaseParkingApplication): Builder
        fun build(): AppSubcomponent
    }
}
