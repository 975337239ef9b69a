/*
 * Registers injectors for the create-session and session-zone screens, builds ParkingViewModel
 * from its twelve dependencies, and creates the quote, space and rate services from the shared
 * Retrofit. The view model is unscoped, so each injection yields a new instance. The services are
 * scoped, so everything that takes one shares the same proxy.
 */
package component

import app.parking.viewmodel.CreateSessionController
import app.parking.viewmodel.ParkingViewModel
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.config.AppPreferences
import io.parking.core.config.ConfigRepository
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.rate.RateRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.space.SpaceRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.zone.ZoneRepository
import io.parking.core.utils.CoroutineContextProvider
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.RateService
import io.parking.core.data.space.SpaceService
import javax.inject.Singleton
import retrofit2.Retrofit
import zoneinfo.SessionZoneController

/** Parking: create a session and pay it (its injectors, and the space, rate and quote services it prices with). */
@Module
abstract class ParkBindings {
    @ContributesAndroidInjector abstract fun createSessionController(): CreateSessionController
    @ContributesAndroidInjector abstract fun sessionZoneController(): SessionZoneController

    companion object {
        /**
         * Each of the twelve arguments has a distinct type, so Dagger resolves each one by type
         * alone. The constructor call here is the only place that fixes their order.
         */
        @Provides
        fun parkingViewModel(
            zones: ZoneRepository, vehicles: VehicleRepository, spaces: SpaceRepository, rates: RateRepository,
            quotes: QuoteRepository, preferences: AppPreferences, sessions: SessionRepository, userSettings: UserSettingsProvider,
            users: UserRepository, cards: CardRepository, config: ConfigRepository, coroutines: CoroutineContextProvider
        ): ParkingViewModel = ParkingViewModel(zones, vehicles, spaces, rates, quotes, preferences, sessions, userSettings, users, cards, config, coroutines)

        @Provides @Singleton
        fun quoteService(retrofit: Retrofit): QuoteService = retrofit.create(QuoteService::class.java)

        @Provides @Singleton
        fun spaceService(retrofit: Retrofit): SpaceService = retrofit.create(SpaceService::class.java)

        @Provides @Singleton
        fun rateService(retrofit: Retrofit): RateService = retrofit.create(RateService::class.java)
    }
}
