package component

import activesession.ActiveSessionFragment
import app.parkinghistory.ParkingHistoryController
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.data.session.SessionService
import javax.inject.Singleton
import retrofit2.Retrofit

/** The active-sessions tab and the parking history it opens: their injectors and the session service they load from. */
@Module
abstract class SessionsBindings {
    @ContributesAndroidInjector
    abstract fun activeSessionFragment(): ActiveSessionFragment

    @ContributesAndroidInjector
    abstract fun parkingHistoryController(): ParkingHistoryController

    companion object {
        @Provides @Singleton
        fun sessionService(retrofit: Retrofit): SessionService = retrofit.create(SessionService::class.java)
    }
}
