/*
 * Supplies the app-wide stores through Dagger: the application as both Application and Context,
 * one private "parking" preferences file, one Room database file and one scheduler pool. The DAOs
 * come from that single database. The token repository is built over the same preferences, so all
 * code reading the session token or the stored user shares these two stores.
 */
package wa

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import dagger.Module
import dagger.Provides
import io.parking.core.BaseParkingApplication
import io.parking.core.config.AppPreferences
import io.parking.core.data.SchedulerPool
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.user.UserDao
import io.parking.core.data.vehicle.VehicleDao
import javax.inject.Singleton

/** The app's context, its stores (preferences, database) and what reads them. */
@Module
class DataModule {
    @Provides
    fun application(application: BaseParkingApplication): Application = application

    @Provides
    fun context(application: BaseParkingApplication): Context = application

    @Provides @Singleton
    fun sharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("parking", Context.MODE_PRIVATE)

    @Provides @Singleton
    fun schedulerPool(): SchedulerPool = SchedulerPool()

    @Provides @Singleton
    fun parkingDb(context: Context): ParkingDb =
        Room.databaseBuilder(context, ParkingDb::class.java, "parking.db").build()

    @Provides
    fun userDao(parkingDb: ParkingDb): UserDao = parkingDb.userDao()

    @Provides
    fun vehicleDao(parkingDb: ParkingDb): VehicleDao = parkingDb.vehicleDao()

    /**
     * A singleton, so one repository holds the token for the whole graph. Any code opening
     * "parking" in MODE_PRIVATE reads the same file.
     */
    @Provides @Singleton
    fun tokenRepository(preferences: SharedPreferences): TokenRepository = TokenRepository(preferences)

    /**
     * Unscoped: each injection gets a new AppPreferences.
     */
    @Provides
    fun appPreferences(context: Context): AppPreferences = AppPreferences(context)
}
