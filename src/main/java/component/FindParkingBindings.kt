package component

import dagger.Module
import dagger.Provides
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.zone.ZoneService
import retrofit2.Retrofit
import javax.inject.Singleton

/** Find parking: the zones and wallets services. */
@Module
object FindParkingBindings {
    @Provides @Singleton
    fun zoneService(retrofit: Retrofit): ZoneService = retrofit.create(ZoneService::class.java)

    @Provides @Singleton
    fun walletService(retrofit: Retrofit): WalletService = retrofit.create(WalletService::class.java)
}
