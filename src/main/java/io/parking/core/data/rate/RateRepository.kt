package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.loadResource
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/** Zone rates from the server, each request a LiveData from LOADING to SUCCESS or ERROR. */
@Singleton
class RateRepository @Inject constructor(private val rateService: RateService) {

    /** The rate of a zone for the space (resourceId a space id) or the vehicle (a vehicle id) parked. */
    fun getLegacyRateForZone(zoneId: Long, type: Rate.Type, resourceId: Long): LiveData<Resource<Rate>> =
        loadResource(rateService.getLegacyRateForZone(zoneId, type.name.lowercase(Locale.ROOT), resourceId))

    /** The rate of a zone by uuid, for the space, plate and plate jurisdiction given, if any. */
    fun getRateForZone(zoneUuid: String, space: String?, plate: String?, state: String?, country: String?): LiveData<Resource<Rate>> =
        loadResource(rateService.getRateForZone(zoneUuid, space, plate, state, country))
}
