/*
 * Registers member injectors for six find-parking screen types, including the sheets and the zone
 * lists, and creates the zones service from the shared Retrofit instance. Each screen class has
 * its own entry because injection looks up the injector by exact class.
 */
package component

import app.ui.findparking.BottomSheetManagerFragment
import app.ui.findparking.FindParkingBottomSheet
import app.ui.findparking.FindParkingFragment
import app.ui.findparking.NearbyZonesFragment
import app.ui.findparking.OverlappingZonesFragment
import app.ui.findparking.ZoneDetailFragment
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.data.zone.ZoneService
import retrofit2.Retrofit
import javax.inject.Singleton

/** Find parking: its screens' injectors and the zones service. */
@Module
abstract class FindParkingBindings {
    @ContributesAndroidInjector abstract fun findParkingFragment(): FindParkingFragment
    @ContributesAndroidInjector abstract fun bottomSheetManagerFragment(): BottomSheetManagerFragment
    @ContributesAndroidInjector abstract fun nearbyZonesFragment(): NearbyZonesFragment
    @ContributesAndroidInjector abstract fun findParkingBottomSheet(): FindParkingBottomSheet
    @ContributesAndroidInjector abstract fun zoneDetailFragment(): ZoneDetailFragment
    @ContributesAndroidInjector abstract fun overlappingZonesFragment(): OverlappingZonesFragment

    companion object {
        @Provides @Singleton
        fun zoneService(retrofit: Retrofit): ZoneService = retrofit.create(ZoneService::class.java)
    }
}
