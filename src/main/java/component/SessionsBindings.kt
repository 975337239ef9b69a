package component

import activesession.ActiveSessionFragment
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.data.session.SessionService
import javax.inject.Singleton
import retrofit2.Retrofit

/** The active-sessions tab: its injectors and the session service it loads from. */
@Module
abstract class SessionsBindings {
    @ContributesAndroidInjector
    abstract fun activeSessionFragment(): ActiveSessionFragment

    companion object {
        @Provides @Singleton
        fun sessionService(retrofit: Retrofit): SessionService = retrofit.create(SessionService::class.java)
    }
}
