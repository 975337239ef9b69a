package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface WalletService {
    @GET("wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>

    @GET("wallets/offers")
    fun getOffers(): LiveData<ApiResponse<List<Offer>>>

    /** Buys a new wallet from the offer [CreateBody.offer_id]. */
    @POST("wallets")
    fun createWallet(@Body body: CreateBody): LiveData<ApiResponse<Wallet>>

    @GET("wallets/{id}/transactions")
    fun getTransactions(@Path("id") walletId: Long): LiveData<ApiResponse<List<Wallet.Transaction>>>

    @PUT("wallets/{id}")
    fun updateWallet(@Path("id") walletId: Long, @Body body: UpdateBody): LiveData<ApiResponse<Wallet>>

    @DELETE("wallets/{id}")
    fun deleteWallet(@Path("id") walletId: Long): LiveData<ApiResponse<Wallet>>

    /** What reloads the wallet (a card, a PayPal account or a Google Pay token), whether it reloads by itself, and by how much. */
    data class UpdateBody(
        val card_id: Long?,
        val paypal_id: Long?,
        val token: String?,
        val auto_recharge: Boolean,
        val recharge_amount: Float?
    )

    /** The offer a new wallet is bought from, what pays for it, and the amount first loaded. */
    data class CreateBody(
        val offer_id: Long,
        val card_id: Long?,
        val paypal_id: Long?,
        val token: String?,
        val initial_fund_amount: Float,
        val maximum_allowable_outstanding_balance: Float
    )
}
