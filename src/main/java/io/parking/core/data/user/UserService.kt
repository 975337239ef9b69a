package io.parking.core.data.user

import androidx.lifecycle.LiveData
import com.google.gson.annotations.SerializedName
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.auth.PCIToken
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface UserService {
    @GET("users/me")
    fun getUser(): Single<User>

    @GET("users/me")
    fun load(): LiveData<ApiResponse<User>>

    @GET("users/me/pci-token")
    suspend fun getPCIToken(): Response<PCIToken>

    @DELETE("users/me/paypal")
    fun deletePayPal(): LiveData<ApiResponse<User>>

    @PUT("users/me/gated")
    fun updateForObriNix(@Body payload: UpdateGatedToken): LiveData<ApiResponse<Gated>>

    /** The gate pass as a Google Wallet pass: the link that saves it. */
    @POST("users/me/gated/pass")
    fun gatePass(): LiveData<ApiResponse<GatedPass>>

    @PUT("users/me")
    fun update(@Body updates: UserUpdates): LiveData<ApiResponse<UserUpdates>>

    /** Deletes the account. */
    @DELETE("users/me")
    fun delete(): LiveData<ApiResponse<User>>

    /** Changes to the user; fields left null are not sent and stay as they are. */
    data class UserUpdates(
        val firstName: String? = null,
        val lastName: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val settings: UserSettings? = null,
        val locale: String? = null,
        @SerializedName("default_zone_id") val defaultZoneId: Long? = null,
        @SerializedName("additional_info_items") val additionalInfoItems: List<AdditionalInfoResponseItem>? = null
    )

    /** Asks for a new gated-parking token ([refresh]) for the given vehicles. */
    data class UpdateGatedToken(val refresh: Boolean, val vehicles: List<Long>)
}
