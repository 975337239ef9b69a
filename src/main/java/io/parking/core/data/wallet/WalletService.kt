package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.api.ApiResponse
import retrofit2.http.GET

interface WalletService {
    @GET("wallets")
    fun getWallets(): LiveData<ApiResponse<List<Wallet>>>
}
