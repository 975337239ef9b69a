package component

import dagger.Module
import dagger.Provides
import io.parking.core.data.zone.ZoneService
import retrofit2.Retrofit
import javax.inject.Singleton

/** Find parking: the zones service. */
@Module
class FindParkingBindings {
    @Provides @Singleton
    fun zoneService(retrofit: Retrofit): ZoneService = retrofit.create(ZoneService::class.java)
}
