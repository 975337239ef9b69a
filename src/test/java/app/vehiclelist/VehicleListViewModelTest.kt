/*
 * Checks that the vehicle list view model shows only the vehicles of the account whose token is
 * current, in the order they were added, with each jurisdiction code resolved to its name. A
 * backend on port 8765 is started once for the class and stopped after it. The test switches the
 * stored token between two new accounts while adding vehicles. It then builds the view model from
 * the second account's vehicle repository, together with user, settings and config objects.
 */
package app.vehiclelist

import android.content.Context
import backend.Backend
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import testing.await
import io.parking.core.data.vehicle.VehicleRepositoryTest.Companion.repository
import io.parking.core.data.user.UserRepository
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule

/** The vehicle list's view model lists the signed-in account's vehicles from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VehicleListViewModelTest {

    @Test
    fun listsTheSignedInAccountsVehiclesOnly() {
        val app = RuntimeEnvironment.getApplication()
        val tokens = TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE))
        // The token is set before each account's vehicles are added, so the TX plate belongs to
        // the first account and the next two plates to the second.
        tokens.setToken(backend.app.openAccount("+15551230001"))
        await(repository(app).addNew("TX", "OTHER1", null, null))
        tokens.setToken(backend.app.openAccount("+15551230002"))
        val vehicles = repository(app)
        await(vehicles.addNew("WA", "BGT7781", "Van", null))
        await(vehicles.addNew("BC", "KD4410", null, null))

        // The view model gets the repository made under the second account's token, so the TX
        // plate must not appear in its list.
        val viewModel = VehicleListViewModel(vehicles, userRepository(app), UserSettingsProvider(
            app.getSharedPreferences("parking", Context.MODE_PRIVATE)), ConfigRepository(SchedulerPool(),
            FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())))
        val listed = await(viewModel.vehicles)

        assertEquals(Status.SUCCESS, listed.status)
        assertEquals(listOf("BGT7781", "KD4410"), listed.data!!.map { it.licensePlateNumber })
        // Index 1 is the plate added with code BC; the view model gives the full jurisdiction name
        // for it.
        assertEquals("British Columbia", listed.data!![1].jurisdiction.name)
        // The account has no gated token, so a tapped vehicle opens without auto-reload.
        assertFalse(viewModel.autoReloadEnabled)
    }

    /**
     * Builds the user repository as the app's modules would: a token repository over the module's
     * shared preferences, an HTTP client with global-header, authorization and authorization-check
     * interceptors, and Retrofit with Gson, LiveData and RxJava2 adapters.
     */
    private fun userRepository(app: android.app.Application): UserRepository {
        val data = DataModule()
        val network = NetworkModule()
        val http = HttpClientModule()
        val tokens = data.tokenRepository(data.sharedPreferences(app))
        val client = http.authHeadersClient(
            app, network.cache(app), http.globalHeaderInterceptor(app), http.addAuthorizationHeaderInterceptor(tokens),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(app, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(),
            network.rxJava2CallAdapterFactory(), client)
        return UserRepository(network.userService(retrofit), data.userDao(data.parkingDb(app)), tokens, data.schedulerPool())
    }

    companion object {
        private lateinit var backend: Backend

        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = Backend.start(8765)
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
        }
    }
}
