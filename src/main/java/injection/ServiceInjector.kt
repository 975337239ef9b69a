/*
 * Fills a service's dependencies through its application's service injector.
 */
package injection

import android.app.Service
import base.InjectingApplication

object ServiceInjector {
    /**
     * Throws ClassCastException unless the service's application is an InjectingApplication.
     */
    fun inject(service: Service) {
        (service.application as InjectingApplication).serviceInjector.inject(service)
    }
}
