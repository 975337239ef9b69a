/*
 * Builds the backend's OkHttp clients, and all of them share the singleton response cache and a
 * global-header interceptor. Dagger hands the unqualified client to anything asking for a plain
 * OkHttpClient; it adds the session token and then the authorization check. The three named
 * clients replace those two interceptors with nothing, or with one of the two interceptors built
 * on PCITokenRepository, and are chosen by their @Named qualifier. The interceptor providers are
 * unscoped, so each client gets its own instances, while the clients themselves are singletons.
 */
package wa

import android.content.Context
import dagger.Module
import dagger.Provides
import io.parking.core.data.api.AddAuthCodesHeaderInterceptor
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AddPCITokenAuthHeaderInterceptor
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenRepository
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * The OkHttp clients: every request with the global headers, the API's with the session token; the
 * named ones for calls without it (global headers alone, or the PCI token or its account key).
 */
@Module
class HttpClientModule {
    @Provides
    fun globalHeaderInterceptor(context: Context): GlobalHeaderInterceptor = GlobalHeaderInterceptor(context)

    @Provides
    fun addAuthorizationHeaderInterceptor(tokenRepository: TokenRepository) =
        AddAuthorizationHeaderInterceptor(tokenRepository)

    @Provides
    fun checkAuthorizationInterceptor(eventProvider: AuthorizationEventProvider) =
        CheckAuthorizationInterceptor(eventProvider)

    /**
     * OkHttp runs application interceptors in the order they are added. The global headers go on
     * first, then the authorization header. The check is innermost, so it is the first to see each
     * response on its way back.
     */
    @Provides @Singleton
    fun authHeadersClient(
        context: Context,
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        addAuthorizationHeaderInterceptor: AddAuthorizationHeaderInterceptor,
        checkAuthorizationInterceptor: CheckAuthorizationInterceptor
    ): OkHttpClient = OkHttpClient.Builder()
        .cache(cache)
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(addAuthorizationHeaderInterceptor)
        .addInterceptor(checkAuthorizationInterceptor)
        .build()

    @Provides
    fun addPCITokenAuthHeaderInterceptor(pciTokenRepository: PCITokenRepository) =
        AddPCITokenAuthHeaderInterceptor(pciTokenRepository)

    @Provides
    fun addAuthCodesHeaderInterceptor(pciTokenRepository: PCITokenRepository) =
        AddAuthCodesHeaderInterceptor(pciTokenRepository)

    /**
     * No token interceptor, so requests from this client carry only the global headers.
     */
    @Provides @Singleton @Named("global")
    fun globalHeaderClient(context: Context, cache: Cache, globalHeaderInterceptor: GlobalHeaderInterceptor): OkHttpClient =
        OkHttpClient.Builder().cache(cache).addInterceptor(globalHeaderInterceptor).build()

    /**
     * This has the same shape as the global client, plus the PCI-token interceptor. All four
     * clients write to the one cache directory, because the Cache is a singleton.
     */
    @Provides @Singleton @Named("pciToken")
    fun pciTokenClient(
        context: Context,
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        addPCITokenAuthHeaderInterceptor: AddPCITokenAuthHeaderInterceptor
    ): OkHttpClient = OkHttpClient.Builder()
        .cache(cache)
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(addPCITokenAuthHeaderInterceptor)
        .build()

    @Provides @Singleton @Named("authCodes")
    fun authCodesClient(
        context: Context,
        cache: Cache,
        globalHeaderInterceptor: GlobalHeaderInterceptor,
        addAuthCodesHeaderInterceptor: AddAuthCodesHeaderInterceptor
    ): OkHttpClient = OkHttpClient.Builder()
        .cache(cache)
        .addInterceptor(globalHeaderInterceptor)
        .addInterceptor(addAuthCodesHeaderInterceptor)
        .build()
}
