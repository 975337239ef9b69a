package io.parking.core.config

import io.reactivex.Single

/**
 * Provides the app configuration as a current value, a stream or a suspending fetch.
 */
interface AppConfigProvider {
    val config: AppConfig
    fun observeConfig(): Single<AppConfig>
    /**
     * Suspends, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun fetchConfig(): AppConfig
}
