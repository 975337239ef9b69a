package component

import dagger.Module
import dagger.Provides
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.RateService
import io.parking.core.data.space.SpaceService
import javax.inject.Singleton
import retrofit2.Retrofit

/** Parking: create a session and pay it (its injectors, and the space, rate and quote services it prices with). */
@Module
abstract class ParkBindings {
    companion object {
        @Provides @Singleton
        fun quoteService(retrofit: Retrofit): QuoteService = retrofit.create(QuoteService::class.java)

        @Provides @Singleton
        fun spaceService(retrofit: Retrofit): SpaceService = retrofit.create(SpaceService::class.java)

        @Provides @Singleton
        fun rateService(retrofit: Retrofit): RateService = retrofit.create(RateService::class.java)
    }
}
