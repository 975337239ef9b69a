/*
 * Queries ZoneRepository against a backend started on port 8765 for the class, with no sign-in:
 * Retrofit uses a bare OkHttpClient with none of the app's interceptors. The tests cover nearby
 * search by point and zone type, and lookup by number, name and id. They also cover the charger
 * details of an EV zone and the errors for an unknown zone or an impossible point.
 */
package io.parking.core.data.zone

import android.location.Location
import androidx.lifecycle.LiveData
import backend.Backend
import io.parking.core.data.Resource
import io.parking.core.data.Status
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import wa.NetworkModule
import testing.await

/** Zones near a point, by number and by id through ZoneRepository, as the app's modules join it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ZoneRepositoryTest {
    private val repository = repository()

    private fun location(lat: Double, lng: Double) = Location("").apply { latitude = lat; longitude = lng }

    @Test
    fun zonesNearAPointComeNearestFirstWithTheirDistanceFromTheUser() {
        // The first location is the search centre and the second the user's, from which each
        // zone's distance is reported; 1000 is the radius argument, and "parking,ev" asks for both
        // zone types.
        val near = await(repository.getNearbyZones(location(49.2820, -123.1200), location(49.2827, -123.1207), 1000, typeToSearch = "parking,ev"))
        assertEquals(Status.SUCCESS, near.status)
        assertEquals(listOf("1001", "1002", "3001", "1010"), near.data!!.map { it.number })
        assertTrue(near.data!![0].distance < 1f)
        assertEquals(OccupancyLevel.HIGH, near.data!![0].occupancy!!.occupancyLevel)

        // With no user location and only "ev" asked for, just zone 3001 comes back, its charging
        // zone typed as an OCPI location.
        val evOnly = await(repository.getNearbyZones(location(49.2820, -123.1200), null, 1000, typeToSearch = "ev"))
        assertEquals(listOf("3001"), evOnly.data!!.map { it.number })
        assertEquals("ocpi_location", evOnly.data!![0].chargingZones!!.single().type)
    }

    @Test
    fun aZoneIsFoundByNumberOrNameAndReloadedWithItsChargers() {
        // A search for "10" returns four zones whose numbers contain it, in the order the server
        // gives rather than numeric order.
        assertEquals(listOf("1001", "1002", "1010", "101"), await(repository.getZoneByNumber("10", null, true)).data!!.map { it.number })
        // A word that matches no number finds a zone by its name.
        assertEquals(listOf("3001"), await(repository.getZoneByNumber("library", null, null)).data!!.map { it.number })

        val ev = await(repository.getZoneByUuid("zone-5", true)).data!!
        // Connectors from all of the charger's EVSEs are flattened into one list before comparing.
        val connectors = ev.chargingZones!!.single().cpoLocation!!.evses!!.flatMap { it.connectors }
        assertEquals(listOf("AC_2_PHASE", "DC"), connectors.map { it.powerType })
        assertEquals(listOf(230, 400), connectors.map { it.voltage })
    }

    @Test
    fun anUnknownZoneOrPlaceIsAnError() {
        val missing = await(repository.getZoneById(99))
        assertEquals(Status.ERROR, missing.status)
        assertEquals(404, missing.error!!.code)
        // Latitude 95 is outside the valid range of -90 to 90, so the nearby search is refused
        // with 400.
        assertEquals(400, await(repository.getNearbyZones(location(95.0, 0.0), null, 1000)).error!!.code)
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
        fun repository(): ZoneRepository {
            val app = RuntimeEnvironment.getApplication()
            val network = NetworkModule()
            val retrofit = network.retrofit(
                app, network.gsonConverterFactory(), network.liveDataCallAdapterFactory(),
                network.rxJava2CallAdapterFactory(), okhttp3.OkHttpClient()
            )
            return ZoneRepository(component.FindParkingBindings.zoneService(retrofit))
        }
    }
}
