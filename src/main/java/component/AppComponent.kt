/*
 * Roots the app's Dagger graph: the component gathers the network, data and feature modules, takes
 * the application through its builder and holds one of each @Singleton binding. The @IntoMap
 * ViewModel entries from across the modules fill one map of providers, and the factory provided
 * here creates a ViewModel by looking up its class in that map.
 */
package component

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.AppSubcomponent
import app.format.AnalyticsUserTracker
import app.format.UserTracker
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.MapKey
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjectionModule
import dagger.multibindings.IntoMap
import home.MainViewModel
import io.parking.core.BaseParkingApplication
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.reflect.KClass
import ui.base.ViewModelFactory
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule

/** The app's Dagger component; Dagger generates DaggerAppComponent from it. */
@Singleton
@Component(
    modules = [
        AndroidInjectionModule::class,
        NetworkModule::class,
        HttpClientModule::class,
        DataModule::class,
        AppModule::class,
        ViewModelModule::class,
        FindParkingBindings::class,
        PagerBindings::class,
        VehicleBindings::class,
        SessionsBindings::class,
        OnboardingBindings::class,
        SmsBindings::class,
        ParkBindings::class,
        CheckoutBindings::class,
        AddTimeBindings::class,
        SessionDetailBindings::class,
        AccountBindings::class,
        PaymentBindings::class,
        PickerBindings::class,
        NewSessionSheetBindings::class,
        OpenSessionBindings::class,
        WalletBindings::class
    ]
)
interface AppComponent : AppSubcomponent {
    /**
     * The generated builder's build() throws if application() was not called first, because the
     * graph needs that instance.
     */
    @Component.Builder
    interface Builder : AppSubcomponent.Builder {
        @BindsInstance
        override fun application(application: BaseParkingApplication): Builder
        override fun build(): AppComponent
    }
}

@Module
class AppModule {
    /**
     * Scoped, so every screen shares one tracker built over the application.
     */
    @Provides @Singleton
    fun userTracker(application: Application): UserTracker = AnalyticsUserTracker(application)
}

@MapKey
@Target(AnnotationTarget.FUNCTION)
annotation class ViewModelKey(val value: KClass<out ViewModel>)

/** The ViewModels that [ViewModelFactory] creates, by class. */
@Module
abstract class ViewModelModule {
    @Binds @IntoMap @ViewModelKey(MainViewModel::class)
    abstract fun mainViewModel(viewModel: MainViewModel): ViewModel

    companion object {
        /**
         * Unscoped, so each injection gets a new factory, but all of them share the same providers
         * map. The declared type is ViewModelProvider.Factory, so it does not collide with the
         * ViewModelFactory binding in AddTimeBindings.
         */
        @Provides
        fun viewModelFactory(creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>): ViewModelProvider.Factory =
            ViewModelFactory(creators)
    }
}
