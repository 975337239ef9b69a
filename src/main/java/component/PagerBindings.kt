/*
 * Registers injectors for the tab shell activities, the account tab and the push messaging
 * service, and provides app-wide config, analytics and device parts. Remote config reaches
 * ConfigRepository through AppConfigProvider. Both are singletons, so every reader sees one
 * repository over one provider.
 */
package component

import android.app.Application
import analytics.AnalyticsTracker
import analytics.AnalyticsTrackerImpl
import app.account.overview.AccountFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import io.parking.core.config.AppConfigProvider
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.SchedulerPool
import io.parking.core.data.device.DeviceService
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.scenes.pager.notifications.FirebaseMessagingService
import javax.inject.Singleton
import retrofit2.Retrofit

/** The tab shell and the account tab: their injectors, and the config, analytics and device parts they use. */
@Module
abstract class PagerBindings {
    @ContributesAndroidInjector
    abstract fun controllerActivity(): ControllerActivity

    @ContributesAndroidInjector
    abstract fun accountFragment(): AccountFragment

    @ContributesAndroidInjector
    abstract fun pagerActivity(): PagerActivity

    @ContributesAndroidInjector
    abstract fun firebaseMessagingService(): FirebaseMessagingService

    companion object {
        @Provides @Singleton
        fun appConfigProvider(): AppConfigProvider = FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())

        @Provides @Singleton
        fun configRepository(schedulerPool: SchedulerPool, provider: AppConfigProvider): ConfigRepository =
            ConfigRepository(schedulerPool, provider)

        /**
         * Unscoped, so each injection builds a new tracker over the application, unlike the scoped
         * user tracker in AppModule.
         */
        @Provides
        fun analyticsTracker(application: Application): AnalyticsTracker = AnalyticsTrackerImpl(application)

        /**
         * One Retrofit proxy for device calls per component.
         */
        @Provides @Singleton
        fun deviceService(retrofit: Retrofit): DeviceService = retrofit.create(DeviceService::class.java)
    }
}
