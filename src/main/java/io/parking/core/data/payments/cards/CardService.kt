package io.parking.core.data.payments.cards

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.payments.AcceptedCardTypeResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The account's saved cards on the server. */
interface CardService {
    @GET("cards")
    fun getAll(): LiveData<ApiResponse<List<Card>>>

    @GET("cards/{id}")
    fun getById(@Path("id") id: Long): LiveData<ApiResponse<Card>>

    @POST("cards")
    fun addNew(@Body card: AddCard): LiveData<ApiResponse<Card>>

    @POST("cards/non-pci")
    fun addNewNonPCI(@Body card: AddCardNonPCI): LiveData<ApiResponse<Card>>

    @PUT("cards/{id}")
    fun update(@Path("id") id: Long, @Body card: UpdateCard): LiveData<ApiResponse<Card>>

    @DELETE("cards/{id}")
    fun delete(@Path("id") id: Long): LiveData<ApiResponse<Card>>

    @GET("cards/accepted-types")
    fun getOperatorCardTypes(): LiveData<ApiResponse<AcceptedCardTypeResponse>>

    /** A new card with its full number, CVV and the device session it was entered on. */
    data class AddCard(
        val number: String,
        val cvv: Int?,
        val expMonth: Int,
        val expYear: Int,
        val postalCode: String?,
        val deviceSessionId: String?,
        val preferred: Boolean,
        val name: String?,
        val isDefault: Boolean?,
        val holderName: String? = null
    )

    /** A new card by the payment token that the PCI service gave for its number. */
    data class AddCardNonPCI(
        val token: String,
        val type: String,
        val expMonth: String,
        val expYear: String,
        val bin: String,
        val tail: String,
        val firstName: String?,
        val lastName: String?,
        val address: String?,
        val address2: String?,
        val city: String?,
        val state: String?,
        val postalCode: String?,
        val name: String?,
        val isDefault: Boolean?
    )

    /** What an edit may change: expiry, nickname, default flag and billing details. */
    data class UpdateCard(
        val expMonth: Int?,
        val expYear: Int?,
        val postalCode: String?,
        val name: String?,
        val isDefault: Boolean?,
        val firstName: String? = null,
        val lastName: String? = null,
        val address: String? = null,
        val address2: String? = null,
        val city: String? = null,
        val state: String? = null,
        val holderName: String? = null,
        val country: String? = null,
        val phoneNumber: String? = null
    )
}
