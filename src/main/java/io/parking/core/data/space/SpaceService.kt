package io.parking.core.data.space

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** A zone's spaces: a page of the list, and one space by the number on its sign. */
interface SpaceService {
    @GET("zones/{id}/spaces")
    fun getSpaces(@Path("id") zoneId: Long, @Query("page") page: Int): LiveData<ApiResponse<List<Space>>>

    @GET("zones/{id}/spaces/{number}")
    fun getSpaceByNumber(@Path("id") zoneId: Long, @Path("number") number: String): LiveData<ApiResponse<Space>>
}
