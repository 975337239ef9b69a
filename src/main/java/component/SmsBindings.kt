/*
 * Registers injectors for the SMS settings screen and the country picker. It also builds
 * SmsSettingsViewModel from a preferences loader and a preferences updater that are made on the
 * spot.
 */
package component

import account.sms.SmsPreferencesLoader
import account.sms.SmsPreferencesUpdater
import account.sms.SmsSettingsFragment
import account.sms.SmsSettingsViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.config.AppPreferences
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.utils.PhoneUtils
import ui.countryselect.CountrySelectFragment

/** The SMS settings screen and the country picker it opens: their injectors and view model. */
@Module
abstract class SmsBindings {
    @ContributesAndroidInjector
    abstract fun smsSettingsFragment(): SmsSettingsFragment

    @ContributesAndroidInjector
    abstract fun countrySelectFragment(): CountrySelectFragment

    companion object {
        /**
         * The loader and updater are built on every call and belong to this view model alone. The
         * user repository goes to both, while the session repository and phone utils go only to
         * the loader.
         */
        @Provides
        fun smsSettingsViewModel(
            sessionRepository: SessionRepository,
            phoneUtils: PhoneUtils,
            userRepository: UserRepository,
            preferences: AppPreferences
        ): SmsSettingsViewModel = SmsSettingsViewModel(
            SmsPreferencesLoader(sessionRepository, phoneUtils, userRepository),
            SmsPreferencesUpdater(userRepository),
            preferences
        )
    }
}
