/*
 * Declares the zone calls as Retrofit methods. Each one answers with a LiveData of ApiResponse,
 * which ZoneRepository passes through loadResource to get a LiveData of Resource.
 */
package io.parking.core.data.zone

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The zones endpoints: zones near a point, by number, by id and by uuid. */
interface ZoneService {
    @GET("zones/nearby")
    fun getNearbyZones(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("user_lat") userLat: Double?,
        @Query("user_lng") userLng: Double?,
        @Query("radius") radius: Int?,
        @Query("limit") limit: Int?,
        @Query("type") type: String?
    ): LiveData<ApiResponse<List<Zone>>>

    @GET("zones")
    fun getZonesByNumber(
        @Query("number") number: String,
        @Query("lat") lat: Double?,
        @Query("lng") lng: Double?,
        @Query("with_chargers") withChargers: Boolean?
    ): LiveData<ApiResponse<List<Zone>>>

    /**
     * A null withChargers leaves with_chargers out of the URL; true or false is sent as that word.
     */
    @GET("zones/{id}")
    fun getZoneById(@Path("id") id: Long, @Query("with_chargers") withChargers: Boolean?): LiveData<ApiResponse<Zone>>

    @GET("zones/uuid/{uuid}")
    fun getZoneByUuid(@Path("uuid") uuid: String, @Query("with_chargers") withChargers: Boolean?): LiveData<ApiResponse<Zone>>
}
