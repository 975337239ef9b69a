/*
 * Drives VehicleViewModel on Robolectric against the local Backend, which the companion starts
 * once for the class on port 8765 and stops after its last test. The first test stores an
 * account's session token and loads the server's jurisdiction list. It then picks a jurisdiction
 * by country and state code before each save, so an add and an edit each carry the one picked
 * last. Finally it deletes the vehicle and expects a 404 when reading it back. The second test
 * checks that a code the list lacks leaves nothing picked.
 */
package vehicle

import android.content.Context
import android.os.Looper
import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.parking.core.config.ConfigRepository
import io.parking.core.config.FirebaseAppSettingsProvider
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.jurisdiction.JurisdictionRepository
import testing.await
import io.parking.core.data.vehicle.VehicleRepositoryTest.Companion.repository
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule

/** Adding, editing and deleting a vehicle through the view model of the edit screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VehicleViewModelTest {

    @Test
    fun addsInThePickedJurisdictionEditsAndDeletes() {
        val app = RuntimeEnvironment.getApplication()
        // The backend finds an account from a Bearer token in the Authorization header, so this
        // account's token is stored before any account-bound request; the second test stores none.
        TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE))
            .setToken(backend.app.openAccount("+15551230003"))
        val vehicles = repository(app)
        val viewModel = VehicleViewModel(vehicles, jurisdictionRepository(app), ConfigRepository(SchedulerPool(),
            FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())))

        // The country and state come from the screen's arguments and are looked up in the server's list.
        assertEquals(Status.SUCCESS, await(viewModel.loadJurisdictions()).status)
        // The lookup matches against the list loaded just above, and the picked jurisdiction's
        // toString is its name.
        viewModel.callGetJurisdiction("CA", "ON")
        assertEquals("Ontario", viewModel.selectedJurisdiction.value.toString())

        // A null id makes this call an add, with no nickname and only the plate; the reply carries
        // Ontario, the jurisdiction picked above.
        val added = await(viewModel.saveOrUpdateVehicle(null, "CDXK204", null))
        assertEquals("Ontario", added.data!!.jurisdiction.name)
        // Once the awaited save is done, the loading flag must be false again.
        assertFalse(viewModel.isLoading.value!!)

        viewModel.callGetJurisdiction("US", "NY")
        // Passing the added id makes the same call an update, with a new nickname and New York,
        // picked just before.
        val edited = await(viewModel.saveOrUpdateVehicle("Family car", "CDXK204", added.data!!.id))
        assertEquals("New York", edited.data!!.jurisdiction.name)
        // The nickname is read back from the server rather than taken from the save's reply.
        assertEquals("Family car", await(viewModel.loadVehicle(added.data!!.id)).data!!.nickname)

        assertEquals(Status.SUCCESS, await(viewModel.deleteVehicle(added.data!!.id)).status)
        val gone = await(viewModel.loadVehicle(added.data!!.id))
        // After the delete, loading the same id gives the server's 404 in the error instead of
        // data.
        assertEquals(404, gone.error!!.code)
    }

    @Test
    fun aStateTheServerDoesNotKnowIsNotPicked() {
        val app = RuntimeEnvironment.getApplication()
        val viewModel = VehicleViewModel(repository(app), jurisdictionRepository(app), ConfigRepository(SchedulerPool(),
            FirebaseAppSettingsProvider(FirebaseRemoteConfig.getInstance())))
        await(viewModel.loadJurisdictions())

        viewModel.callGetJurisdiction("US", "ZZ")
        // Runs the main looper's pending tasks, so any selection the lookup posts has landed
        // before the check that none was made.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(null, viewModel.selectedJurisdiction.value)
    }

    /**
     * Builds the repository the way the app's modules would, each piece taking the one before it:
     * a client with global headers, an Authorization header from the stored token and an
     * authorization check; Retrofit on that client; then the jurisdiction service.
     */
    private fun jurisdictionRepository(app: android.app.Application): JurisdictionRepository {
        val data = DataModule()
        val network = NetworkModule()
        val http = HttpClientModule()
        val client = http.authHeadersClient(
            app, network.cache(app), http.globalHeaderInterceptor(app),
            http.addAuthorizationHeaderInterceptor(data.tokenRepository(data.sharedPreferences(app))),
            http.checkAuthorizationInterceptor(network.authorizationEventProvider())
        )
        val retrofit = network.retrofit(app, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(),
            network.rxJava2CallAdapterFactory(), client)
        return JurisdictionRepository(network.jurisdictionService(retrofit), data.schedulerPool())
    }

    companion object {
        private lateinit var backend: Backend

        @JvmStatic @BeforeClass
        fun startBackend() {
            // One backend serves every test of the class, so both tests share its accounts and
            // vehicles.
            backend = Backend.start(8765)
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
        }
    }
}
