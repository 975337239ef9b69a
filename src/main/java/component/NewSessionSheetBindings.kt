package component

import activesession.NewSessionBottomSheetFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** The active-sessions tab's new-session sheet: its injector. */
@Module
abstract class NewSessionSheetBindings {
    @ContributesAndroidInjector abstract fun newSessionBottomSheetFragment(): NewSessionBottomSheetFragment
}
