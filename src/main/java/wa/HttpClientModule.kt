package wa

import android.content.Context
import dagger.Module
import dagger.Provides
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import io.parking.core.data.auth.TokenRepository
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient

/** The OkHttp clients: every request with the global headers, the API's with the session token. */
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
}
