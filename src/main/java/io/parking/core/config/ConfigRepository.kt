package io.parking.core.config

import app.config.FeatureFlags
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.reactivex.disposables.Disposable

/**
 * Exposes the app configuration from the [AppConfigProvider] as LiveData or through a suspending fetch.
 */
class ConfigRepository(
    private val schedulerPool: SchedulerPool,
    private val appSettingsProvider: AppConfigProvider
) {

    fun loadConfig(): LiveData<Resource<AppConfig>> {
        // Each call creates a fresh LiveData, so callers only see results from their own call.
        val liveData = MutableLiveData<Resource<AppConfig>>()
        // Each call's own: one kept for all would let an earlier call's end dispose a later call's.
        var subscription: Disposable? = null
        subscription = appSettingsProvider.observeConfig()
            .doOnSubscribe { liveData.postValue(Resource.loading<AppConfig>(null)) }
            .subscribeOn(schedulerPool.io)
            .observeOn(schedulerPool.mainThread)
            .doFinally {
                subscription?.dispose()
            }
            .subscribe(
                { config -> liveData.value = Resource.success<AppConfig>(config) },
                { error ->
                    liveData.value = Resource.error<AppConfig>(
                        error.message ?: "Configuration load failed",
                        null,
                        Resource.Error(500)
                    )
                }
            )
        return liveData
    }

    suspend fun fetchConfig(): AppConfig {
        return appSettingsProvider.fetchConfig()
    }

    val config: AppConfig get() = getCurrentConfig()

    /** The operator's feature switches, from the current config. */
    fun getFeatureFlags(): FeatureFlags = getCurrentConfig().featureFlags

    fun getCurrentConfig(): AppConfig {
        return appSettingsProvider.config
    }
}
