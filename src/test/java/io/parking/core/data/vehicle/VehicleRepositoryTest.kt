/*
 * Exercises VehicleRepository, built the way the app's Dagger modules build it, against a backend
 * started on port 8765 for the whole class. Before each test, a fresh account's token is stored in
 * the "parking" preferences. The tests then add, edit, list and delete vehicles. They also check
 * the status codes of requests the server refuses, and that a failed load still carries earlier
 * data.
 */
package io.parking.core.data.vehicle

import android.content.Context
import androidx.lifecycle.LiveData
import backend.Backend
import io.parking.core.data.Either
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wa.DataModule
import wa.HttpClientModule
import wa.NetworkModule
import java.time.Instant
import java.time.temporal.ChronoUnit
import testing.await

/** The signed-in user's vehicles through VehicleRepository, as the app's modules join it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VehicleRepositoryTest {
    private lateinit var repository: VehicleRepository

    @Before
    fun signIn() {
        val app = RuntimeEnvironment.getApplication()
        // The token stored here is what the client's authorization header carries; the last test
        // replaces it to force a 401.
        TokenRepository(app.getSharedPreferences("parking", Context.MODE_PRIVATE))
            .setToken(backend.app.openAccount("+15551230000"))
        repository = repository(app)
    }

    @Test
    fun addEditListAndDeleteAVehicle() {
        val added = await(repository.addNew("CA", "7ABC123", "Work car", null))
        assertEquals(Status.SUCCESS, added.status)
        val vehicle = added.data!!
        // The server expands the "CA" code into the full jurisdiction: name, country and ISO
        // 3166-2 code.
        assertEquals(Vehicle.Jurisdiction("California", "US", "US-CA"), vehicle.jurisdiction)

        // An expiry two days ahead, cut to whole seconds and then sent as an ISO-8601 string.
        val expiry = Instant.now().plus(2, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        // A null nickname clears the old one, and an expiry marks the vehicle as a rental.
        val edited = await(repository.update(vehicle.id, "ON", "7ABC123", null, expiry.toString()))
        assertEquals("Ontario", edited.data!!.jurisdiction.name)
        assertNull(edited.data!!.nickname)
        assertTrue(edited.data!!.isRental)

        val listed = await(repository.getAll())
        assertEquals(listOf(edited.data), listed.data)

        assertEquals(Status.SUCCESS, await(repository.delete(vehicle.id)).status)
        assertEquals(emptyList<Vehicle>(), await(repository.getAll()).data)
        // getByIdAsync is a suspend call returning Either; after deletion it yields Either.Error
        // with code 404.
        val gone = runBlocking { repository.getByIdAsync(vehicle.id) }
        assertEquals(404, (gone as Either.Error).value.errorCode)
    }

    @Test
    fun theServerRefusesAnEmptyPlateAnUnknownStateAndASecondVehicleWithThePlate() {
        assertEquals(400, await(repository.addNew("CA", " ", null, null)).error!!.code)
        assertEquals(400, await(repository.addNew("ZZ", "7ABC123", null, null)).error!!.code)
        assertEquals(Status.SUCCESS, await(repository.addNew("CA", "7ABC123", null, null)).status)
        // This plate differs from the one just added only in letter case, yet counts as a
        // duplicate and gets 409.
        assertEquals(409, await(repository.addNew("CA", "7abc123", null, null)).error!!.code)
    }

    @Test
    fun aFailedLoadStillCarriesTheVehiclesLoadedBefore() {
        await(repository.addNew("NY", "HX4521", null, null))
        assertEquals(1, await(repository.getAll()).data!!.size)

        TokenRepository(RuntimeEnvironment.getApplication().getSharedPreferences("parking", Context.MODE_PRIVATE))
            .setToken("signed-out")
        val failed = await(repository.getAll())

        assertEquals(Status.ERROR, failed.status)
        assertEquals(401, failed.error!!.code)
        // The failed resource still carries the vehicle from the earlier successful load.
        assertEquals("HX4521", failed.data!!.single().licensePlateNumber)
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

        /** The repository as the app's Dagger modules provide it. */
        fun repository(app: android.app.Application): VehicleRepository {
            val data = DataModule()
            val network = NetworkModule()
            val http = HttpClientModule()
            // The client combines the HTTP cache, the global headers, the auth header from
            // DataModule's token repository and the authorization check, in that argument order.
            val client = http.authHeadersClient(
                app, network.cache(app), http.globalHeaderInterceptor(app),
                http.addAuthorizationHeaderInterceptor(data.tokenRepository(data.sharedPreferences(app))),
                http.checkAuthorizationInterceptor(network.authorizationEventProvider())
            )
            val retrofit = network.retrofit(
                app, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(),
                network.rxJava2CallAdapterFactory(), client
            )
            // The repository gets the vehicle service, the vehicle DAO on the app database, and
            // DataModule's scheduler pool.
            return VehicleRepository(network.vehicleService(retrofit), data.vehicleDao(data.parkingDb(app)), data.schedulerPool())
        }
    }
}
