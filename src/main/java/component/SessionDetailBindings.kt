/*
 * Registers injectors for the session detail screen and its add-time controller, and makes
 * SessionDetailViewModel the answer to requests for SessionDetailContract.
 */
package component

import app.rate.viewmodel.AddTimeController
import app.sessiondetail.SessionDetailContract
import app.sessiondetail.SessionDetailController
import app.sessiondetail.SessionDetailViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** Session detail and the add-time screen it opens. */
@Module
abstract class SessionDetailBindings {
    @ContributesAndroidInjector abstract fun sessionDetailController(): SessionDetailController
    @ContributesAndroidInjector abstract fun addTimeController(): AddTimeController

    /**
     * Code that asks for the contract gets the view model; any scope comes from the view model's
     * own binding.
     */
    @Binds abstract fun sessionDetailContract(viewModel: SessionDetailViewModel): SessionDetailContract
}
