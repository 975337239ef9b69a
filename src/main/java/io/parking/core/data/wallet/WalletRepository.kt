package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.loadResource
import payment.PaymentMethodData
import javax.inject.Inject
import javax.inject.Singleton

/** The account's wallets; the last list loaded is given again unless refresh asks for a new one. */
@Singleton
class WalletRepository @Inject constructor(private val service: WalletService) {
    private var wallets: List<Wallet>? = null

    fun getWallets(refresh: Boolean): LiveData<Resource<List<Wallet>>> {
        val cached = wallets
        if (!refresh && cached != null) {
            return MediatorLiveData<Resource<List<Wallet>>>().apply { value = Resource.success(cached) }
        }
        return loadResource(service.getWallets()) { wallets = it }
    }

    /** Reloads the wallet of the payment before a quote is paid from it; the wallets are fetched again next time. */
    fun updateWallet(quoteId: Long, payment: PaymentMethodData?, showLoader: Boolean, amount: Float?): LiveData<Resource<Wallet>> =
        loadResource(service.reloadWallet(payment?.walletId ?: 0L, WalletService.ReloadBody(quoteId, payment?.cardId, payment?.token, amount))) {
            wallets = null
        }
}
