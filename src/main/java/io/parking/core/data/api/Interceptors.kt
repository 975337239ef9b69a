package io.parking.core.data.api

import android.content.Context
import android.os.Build
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenRepository
import okhttp3.Interceptor
import okhttp3.Response

/** Headers every request carries: the app and the platform. */
class GlobalHeaderInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("X-App", context.packageName)
            .header("X-Platform", "android ${Build.VERSION.SDK_INT}")
            .build()
    )
}

/** Adds the session token, when one is held. */
class AddAuthorizationHeaderInterceptor(private val tokenRepository: TokenRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenRepository.getToken() ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}

/** Adds the PCI token that authorises the card-tokenising calls, when one is held. */
class AddPCITokenAuthHeaderInterceptor(private val pciTokenRepository: PCITokenRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = pciTokenRepository.getToken()?.token ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("PCI-Token", token).build())
    }
}

/** Adds the account key of the PCI token (the device session cards are entered on), when one is held. */
class AddAuthCodesHeaderInterceptor(private val pciTokenRepository: PCITokenRepository) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val key = pciTokenRepository.getToken()?.accountKey ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("PCI-Account-Key", key).build())
    }
}

/** Reports a refused token (401) to the [AuthorizationEventProvider]. */
class CheckAuthorizationInterceptor(private val eventProvider: AuthorizationEventProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code == 401) {
            eventProvider.post(AuthorizationEventProvider.Event.UNAUTHORIZED)
        }
        return response
    }
}
