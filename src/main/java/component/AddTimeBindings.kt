package component

import androidx.lifecycle.ViewModel
import app.display.QuoteSessionViewModel
import app.rate.viewmodel.AddTimeFragment
import app.rate.viewmodel.RateViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import javax.inject.Provider
import javax.inject.Singleton
import ui.base.ViewModelFactory

/** Add time: the add-time screen's view model, and the result bus it shares with checkout. */
@Module
abstract class AddTimeBindings {
    @ContributesAndroidInjector abstract fun addTimeFragment(): AddTimeFragment

    companion object {
        @Provides
        fun rateViewModel(
            rateRepository: RateRepository,
            quoteRepository: QuoteRepository,
            sessionRepository: SessionRepository,
            configRepository: ConfigRepository,
            preferences: AppPreferences
        ): RateViewModel = RateViewModel(rateRepository, quoteRepository, sessionRepository, configRepository, preferences)

        /** One for the app: checkout posts its result where the screen that opened it listens. */
        @Provides @Singleton
        fun quoteSessionViewModel(): QuoteSessionViewModel = QuoteSessionViewModel()

        @Provides
        fun viewModelFactory(creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>): ViewModelFactory =
            ViewModelFactory(creators)
    }
}
