/*
 * Tests PagerViewModel in two ways against a local backend on port 8765 that the class shares. The
 * first goes through a real PagerActivity, whose own registration is polled for at the backend.
 * The second uses a view model built by hand from the app's network modules and PagerBindings.
 * Both read the sign-in token from the "parking" preferences, so that is where a test signs in or
 * out.
 */
package pager

import android.Manifest
import android.content.Context
import android.provider.Settings
import backend.Backend
import component.PagerBindings
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.AddAuthorizationHeaderInterceptor
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.GlobalHeaderInterceptor
import io.parking.core.data.api.LiveDataCallAdapterFactory
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.SignInFlow.waitFor
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.utils.EventBus
import io.reactivex.schedulers.Schedulers
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import wa.HttpClientModule
import wa.NetworkModule

/** The tab shell's view model: device registration with the backend, and the signed-in state. */
@RunWith(RobolectricTestRunner::class)
class PagerViewModelTest {

    companion object {
        private lateinit var backend: Backend

        @BeforeClass @JvmStatic
        fun startBackend() { backend = Backend.start(8765) }

        @AfterClass @JvmStatic
        fun stopBackend() { backend.stop() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val tokens = TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE))

    /** The view model on the app's own network and config parts, its calls made on the test's thread. */
    private fun viewModel(): PagerViewModel {
        val network = NetworkModule()
        val client = HttpClientModule().authHeadersClient(
            app, network.cache(app), GlobalHeaderInterceptor(app), AddAuthorizationHeaderInterceptor(tokens),
            CheckAuthorizationInterceptor(AuthorizationEventProvider())
        )
        val retrofit = network.retrofit(app, GsonConverterFactory.create(), LiveDataCallAdapterFactory(),
            RxJava2CallAdapterFactory.create(), client)
        // Both io and main-thread work run on the calling thread, so the test asserts right after
        // the calls without waiting.
        val schedulers = SchedulerPool(io = Schedulers.trampoline(), mainThread = Schedulers.trampoline())
        val config = PagerBindings.configRepository(schedulers, PagerBindings.appConfigProvider())
        return PagerViewModel(config, tokens, PagerBindings.deviceService(retrofit), schedulers, EventBus())
    }

    /** The tabs register the device once the config has turned on a feature that needs it (EV charging, gated parking). */
    @Test
    fun registerDeviceRecordsTheDeviceWithTheSignedInAccount() {
        val token = backend.app.openAccount("+15550101")
        tokens.setToken(token)
        // This is the device id the backend should record, read back below as the system reports
        // it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a0e41d7b386")
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // The permission is granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // The activity builds its own view model and registers in its own time, so the backend is
        // polled.
        Robolectric.buildActivity(PagerActivity::class.java).setup()

        waitFor("the device") { backend.devices.devicesOf(token).isNotEmpty() }
        // The map holds exactly one device for this token, keyed by its ANDROID_ID.
        assertEquals(mapOf(androidId to "com.example.mobile"), backend.devices.devicesOf(token))
    }

    @Test
    fun withoutASignedInUserTheBackendRefusesTheDeviceAndTheAuthStateIsFalse() {
        // No token is stored, so the request goes out without one.
        tokens.setToken(null)
        val model = viewModel()
        // The flag starts true, so false can only come from the callback.
        var authenticated = true

        model.registerDevice("device-1", "com.example.mobile")
        model.withAuthState { authenticated = it }

        assertEquals(false, authenticated)
        // The backend log records the refused call as its method, path and status.
        assertTrue(backend.log.contains("POST /devices -> 401"))
    }
}
