package io.parking.core.data.zone

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.loadResource
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Zones from the server, each request as a LiveData that starts LOADING and ends in SUCCESS or
 * ERROR. withChargers asks for the zone's chargers (EVSEs and connectors) as well.
 * enableCache keeps the last nearby answer for the same query and gives it again without a request.
 */
@Singleton
class ZoneRepository @Inject constructor(private val zoneService: ZoneService) {

    private var cachedQuery: List<Any?>? = null
    private var cachedZones: List<Zone>? = null

    fun getNearbyZones(
        searchLocation: Location,
        userLocation: Location?,
        radius: Int?,
        limit: Int? = null,
        typeToSearch: String? = null,
        enableCache: Boolean = false
    ): LiveData<Resource<List<Zone>>> {
        val query = listOf(searchLocation.latitude, searchLocation.longitude, userLocation?.latitude,
            userLocation?.longitude, radius, limit, typeToSearch)
        val cached = cachedZones
        if (enableCache && cached != null && query == cachedQuery) {
            return MediatorLiveData<Resource<List<Zone>>>().apply { value = Resource.success(cached) }
        }
        return loadResource(zoneService.getNearbyZones(searchLocation.latitude, searchLocation.longitude,
            userLocation?.latitude, userLocation?.longitude, radius, limit, typeToSearch)) { zones ->
            cachedQuery = query
            cachedZones = zones
        }
    }

    fun getZoneByNumber(number: String, location: Location?, withChargers: Boolean?): LiveData<Resource<List<Zone>>> =
        loadResource(zoneService.getZonesByNumber(number, location?.latitude, location?.longitude, withChargers))

    fun getZoneById(id: Long, withChargers: Boolean = false): LiveData<Resource<Zone>> =
        loadResource(zoneService.getZoneById(id, withChargers))

    fun getZoneByUuid(uuid: String, withChargers: Boolean?): LiveData<Resource<Zone>> =
        loadResource(zoneService.getZoneByUuid(uuid, withChargers))
}
