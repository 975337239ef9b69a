package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface WalletService {
    @GET("wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>

    @PUT("wallets/{id}")
    fun updateWallet(@Path("id") walletId: Long, @Body body: UpdateBody): LiveData<ApiResponse<Wallet>>

    /** What reloads the wallet (a card, a PayPal account or a Google Pay token), whether it reloads by itself, and by how much. */
    data class UpdateBody(
        val card_id: Long?,
        val paypal_id: Long?,
        val token: String?,
        val auto_recharge: Boolean,
        val recharge_amount: Float?
    )
}
