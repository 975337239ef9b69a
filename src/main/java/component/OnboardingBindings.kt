/*
 * Wires the entry activities and the sign-in and onboarding screens into dagger-android. It also
 * supplies the auth service, the terms DAO and the phone verification view model. Most screens get
 * plain injectors. The PIN screen's injector also installs PinEntryModule, because its view model
 * is fetched from the screen's activity using the screen instance, and that instance is bound only
 * inside the screen's own injection subcomponent.
 */
package component

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import documents.DocumentController
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.activities.onboarding.OnBoardingActivity
import javax.inject.Singleton
import login.code.EnterCodeController
import login.code.PhoneVerificationViewModel
import onboarding.GetStartedEmailController
import onboarding.GetStartedPhoneController
import pin.PinEntryController
import pin.PinViewModel
import retrofit2.Retrofit
import terms.TermsAndConditionsController
import ui.countryselect.CountrySelectController

/** Start, sign-in and onboarding: their activities and screens, and what they are given. */
@Module
abstract class OnboardingBindings {
    @ContributesAndroidInjector abstract fun mainActivity(): MainActivity
    @ContributesAndroidInjector abstract fun onBoardingActivity(): OnBoardingActivity
    @ContributesAndroidInjector abstract fun termsAndConditionsController(): TermsAndConditionsController
    @ContributesAndroidInjector abstract fun documentController(): DocumentController
    @ContributesAndroidInjector abstract fun getStartedPhoneController(): GetStartedPhoneController
    @ContributesAndroidInjector abstract fun getStartedEmailController(): GetStartedEmailController
    @ContributesAndroidInjector abstract fun countrySelectController(): CountrySelectController
    @ContributesAndroidInjector abstract fun enterCodeController(): EnterCodeController
    /**
     * The modules list adds PinEntryModule to this subcomponent alone, where the
     * PinEntryController being injected is bound and can be passed to pinViewModel.
     */
    @ContributesAndroidInjector(modules = [PinEntryModule::class]) abstract fun pinEntryController(): PinEntryController

    companion object {
        /**
         * One Retrofit proxy per component, shared by all sign-in calls.
         */
        @Provides @Singleton
        fun authService(retrofit: Retrofit): AuthService = retrofit.create(AuthService::class.java)

        /**
         * Unscoped, so the DAO is requested from the database on each injection.
         */
        @Provides
        fun termsAndConditionsDao(parkingDb: ParkingDb): TermsAndConditionsDao = parkingDb.termsAndConditionsDao()

        /** Codes are 6 digits; 4 digits are taken as a whole code too. */
        @Provides
        fun phoneVerificationViewModel(authClient: AuthClient): PhoneVerificationViewModel = PhoneVerificationViewModel(6, 4, authClient)
    }
}

/**
 * The PIN screen's view model is kept in its activity under the screen's id, so the injection that
 * follows a destroyed view hands the screen back the same step.
 */
@Module
object PinEntryModule {
    /**
     * ViewModelProvider.get returns the PinViewModel already stored in the activity under
     * controller.instanceId. It runs the initializer only when no view model is stored there, so
     * an authClient passed on a later injection then goes unused. Different instanceIds give
     * separate view models. The controller must already be attached to a FragmentActivity, or the
     * cast throws.
     */
    @Provides
    fun pinViewModel(controller: PinEntryController, authClient: AuthClient): PinViewModel =
        ViewModelProvider(controller.activity as FragmentActivity, viewModelFactory { initializer { PinViewModel(authClient) } })
            .get(controller.instanceId, PinViewModel::class.java)
}
