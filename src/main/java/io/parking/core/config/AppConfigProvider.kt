package io.parking.core.config

import io.reactivex.z_2

/**
 * Provides the app configuration as a current value, a stream or a suspending fetch.
 */
interface AppConfigProvider {
    val config: AppConfig
    fun observeConfig(): z_2<AppConfig>
    /**
     * Suspends, so it can only be called from a coroutine or another suspend function.
     */
    suspend fun fetchConfig(): AppConfig
}
