/*
 * Runs the remote config provider on Robolectric's main looper and checks what ConfigRepository
 * builds from it. The provider helper idles the looper once after construction so the defaults are
 * in place. The first test reads loadConfig's LiveData after a second idle. The second overrides
 * two keys in RemoteConfigServer.CHANGED and reads fetchConfig inside runBlocking.
 */
package io.parking.core.config

import android.os.Looper
import app.config.FeatureFlags
import app.config.SessionNotificationThreshold
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.RemoteConfigServer
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseAppSettingsProviderTest {

    /** The defaults' completion listener runs on the main looper. */
    private fun provider(): FirebaseAppSettingsProvider {
        val provider = FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())
        shadowOf(Looper.getMainLooper()).idle()
        return provider
    }

    @Test
    fun loadConfigReachesSuccessWithTheValuesOfRemoteConfigDefaultsXml() {
        val liveData = ConfigRepository(SchedulerPool(io = Schedulers.trampoline()), provider()).loadConfig()
        // Idling again lets anything loadConfig posted to the main looper reach the LiveData
        // before its value is read.
        shadowOf(Looper.getMainLooper()).idle()

        val resource = liveData.value!!
        assertEquals(Status.SUCCESS, resource.status)
        assertEquals(1.0, resource.data!!.searchRadiusKm, 0.0)
        assertFalse(resource.data!!.isIntercomEnabled)
    }

    @Test
    fun anEmptyJsonThresholdListGivesTheOneDefaultThresholdAndAnEmptyObjectTheDefaultFlags() {
        // An operator that publishes no feature and no reminder thresholds.
        RemoteConfigServer.CHANGED["feature_flags"] = "{}"
        RemoteConfigServer.CHANGED["session_notification_json"] = "[]"
        try {
            val config = runBlocking { ConfigRepository(SchedulerPool(), provider()).fetchConfig() }

            // An empty JSON array yields one threshold, (0, 600L), not an empty list, and "{}"
            // yields the flags' default values.
            assertEquals(listOf(SessionNotificationThreshold(0, 600L)), config.sessionNotificationThresholds)
            assertEquals(FeatureFlags(), config.featureFlags)
        } finally {
            // CHANGED is static, so it is cleared even when an assertion fails, keeping these
            // overrides out of later tests.
            RemoteConfigServer.CHANGED.clear()
        }
    }
}
