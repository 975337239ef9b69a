package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface WalletService {
    @GET("wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>

    @POST("wallets/{id}/reload")
    fun reloadWallet(@Path("id") walletId: Long, @Body body: ReloadBody): LiveData<ApiResponse<Wallet>>

    /** A reload paid with a card, for a quote; no amount reloads the wallet's recharge amount. */
    data class ReloadBody(val quote_id: Long, val card_id: Long?, val token: String?, val amount: Float?)
}
