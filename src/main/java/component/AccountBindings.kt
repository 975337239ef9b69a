/*
 * Declares one generated member injector for each of five account-area screen types. Injection
 * then looks up the injector by the exact class of the object being injected, so each screen class
 * needs its own entry here.
 */
package component

import app.profile.ProfileController
import app.support.menu.SupportController
import app.viewmodel.ReportProblemController
import dagger.Module
import dagger.android.ContributesAndroidInjector
import io.parking.core.ui.activities.onboarding.setupprofile.SetUpProfileActivity
import ui.resources.ResourcesController

/** The account screens: profile (and its onboarding set-up), support, report a problem, parking resources. */
@Module
abstract class AccountBindings {
    @ContributesAndroidInjector abstract fun profileController(): ProfileController
    /**
     * This activity gets its own injector next to the controllers, keyed by its class like them.
     */
    @ContributesAndroidInjector abstract fun setUpProfileActivity(): SetUpProfileActivity
    @ContributesAndroidInjector abstract fun supportController(): SupportController
    @ContributesAndroidInjector abstract fun reportProblemController(): ReportProblemController
    @ContributesAndroidInjector abstract fun resourcesController(): ResourcesController
}
