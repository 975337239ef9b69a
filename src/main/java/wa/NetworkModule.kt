/*
 * Builds the one Retrofit instance and creates each API service interface from it. JSON goes
 * through Gson. Return types are offered first to the LiveData call adapter and then to the
 * RxJava2 one. Calls go through the unqualified OkHttpClient, the one that adds the session token.
 * The cache, the authorization event provider and every service are singletons, so all consumers
 * share them.
 */
package wa

import android.app.Application
import android.content.Context
import app.TrustedUrlBuilder
import io.parking.core.config.AppConfigProvider
import io.parking.core.R
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.jurisdiction.JurisdictionService
import io.parking.core.data.payments.CardPaymentTokenService
import io.parking.core.data.payments.cards.CardService
import io.parking.core.data.wallet.WalletService
import io.parking.core.data.termsconditions.TermsAndConditionsService
import io.parking.core.data.logging.PPLoggerService
import io.parking.core.data.user.UserService
import io.parking.core.data.vehicle.VehicleService
import crashreporting.CrashReporter
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** The backend's Retrofit and its services; the base URL is the setting R.string.api_base_url. */
@Module
class NetworkModule {
    /**
     * One instance for the whole graph: the check interceptor built in the HTTP module gets this
     * same provider, so whatever it publishes is shared app-wide.
     */
    @Provides @Singleton
    fun authorizationEventProvider(): AuthorizationEventProvider = AuthorizationEventProvider()

    @Provides @Singleton
    fun liveDataCallAdapterFactory(): LiveDataCallAdapterFactory = LiveDataCallAdapterFactory()

    @Provides @Singleton
    fun rxJava2CallAdapterFactory(): RxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create()

    @Provides @Singleton
    fun gsonConverterFactory(): GsonConverterFactory = GsonConverterFactory.create()

    /**
     * The cache lives in "http" under the app's cache directory and is capped at 10L * 1024 * 1024
     * = 10,485,760 bytes (10 MiB). The Long literal keeps the product in Long arithmetic.
     */
    @Provides @Singleton
    fun cache(application: Application): Cache = Cache(application.cacheDir.resolve("http"), 10L * 1024 * 1024)

    /**
     * Call adapter factories are tried in the order they are added, so a return type both could
     * handle goes to the LiveData factory. Retrofit requires the base URL to end in "/", or it
     * throws.
     */
    @Provides @Singleton
    fun retrofit(
        context: Context,
        gsonConverterFactory: GsonConverterFactory,
        liveDataCallAdapterFactory: LiveDataCallAdapterFactory,
        rxjav2CallAdapterFactory: RxJava2CallAdapterFactory,
        client: OkHttpClient
    ): Retrofit = Retrofit.Builder()
        .baseUrl(context.getString(R.string.api_base_url))
        .addConverterFactory(gsonConverterFactory)
        .addCallAdapterFactory(liveDataCallAdapterFactory)
        .addCallAdapterFactory(rxjav2CallAdapterFactory)
        .client(client)
        .build()

    /**
     * Each service is a Retrofit proxy. As singletons there is one proxy per interface, all on the
     * same client and base URL.
     */
    @Provides @Singleton
    fun userService(retrofit: Retrofit): UserService = retrofit.create(UserService::class.java)

    @Provides @Singleton
    fun ppLoggerService(retrofit: Retrofit): PPLoggerService = retrofit.create(PPLoggerService::class.java)

    @Provides @Singleton
    fun termsAndConditionsService(retrofit: Retrofit): TermsAndConditionsService =
        retrofit.create(TermsAndConditionsService::class.java)

    @Provides @Singleton
    fun vehicleService(retrofit: Retrofit): VehicleService = retrofit.create(VehicleService::class.java)

    @Provides @Singleton
    fun jurisdictionService(retrofit: Retrofit): JurisdictionService = retrofit.create(JurisdictionService::class.java)

    @Provides @Singleton
    fun cardService(retrofit: Retrofit): CardService = retrofit.create(CardService::class.java)

    @Provides @Singleton
    fun paymentTokenService(retrofit: Retrofit): CardPaymentTokenService =
        retrofit.create(CardPaymentTokenService::class.java)

    @Provides @Singleton
    fun walletService(retrofit: Retrofit): WalletService = retrofit.create(WalletService::class.java)

    /**
     * Unscoped: a new builder is made for each injection.
     */
    @Provides
    fun trustedUrlBuilder(context: Context, appConfigProvider: AppConfigProvider) = TrustedUrlBuilder(context, appConfigProvider)

    fun crashReporter(): CrashReporter = CrashReporter()
}
