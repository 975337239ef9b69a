/*
 * Retrofit endpoints for the user's vehicles: list all, fetch one by id, create and update (each
 * answering with the vehicle as stored), and delete. VehicleBody is the JSON body sent for create
 * and update.
 */
package io.parking.core.data.vehicle

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface VehicleService {
    @GET("vehicles")
    fun getVehicles(): Single<List<Vehicle>>

    @GET("vehicles/{id}")
    fun getVehicle(@Path("id") id: Long): Single<Vehicle>

    @POST("vehicles")
    fun addVehicle(@Body body: VehicleBody): Single<Vehicle>

    @PUT("vehicles/{id}")
    fun updateVehicle(@Path("id") id: Long, @Body body: VehicleBody): Single<Vehicle>

    /**
     * A Completable: success means the server accepted the delete, and no vehicle comes back.
     */
    @DELETE("vehicles/{id}")
    fun deleteVehicle(@Path("id") id: Long): Completable

    /** stateCode names the subdivision ("CA") or, without one, the country; expiresAt is an ISO-8601 instant. */
    data class VehicleBody(
        val stateCode: String,
        val licensePlateNumber: String,
        val nickname: String?,
        val expiresAt: String?
    )
}
