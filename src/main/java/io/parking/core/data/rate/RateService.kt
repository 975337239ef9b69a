package io.parking.core.data.rate

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The rates endpoints: a zone's rate for a space or a vehicle (legacy), and by zone uuid. */
interface RateService {
    @GET("zones/{id}/rates")
    fun getLegacyRateForZone(
        @Path("id") zoneId: Long,
        @Query("type") type: String,
        @Query("resource_id") resourceId: Long
    ): LiveData<ApiResponse<Rate>>

    @GET("rates")
    fun getRateForZone(
        @Query("zone_uuid") zoneUuid: String,
        @Query("space") space: String?,
        @Query("plate") plate: String?,
        @Query("state") state: String?,
        @Query("country") country: String?
    ): LiveData<ApiResponse<Rate>>
}
