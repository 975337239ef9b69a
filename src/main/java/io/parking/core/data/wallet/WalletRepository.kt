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

    /** Buys a wallet from the offer [offerId] with [payment]; the wallets are fetched again next time. */
    fun createWallet(offerId: Long, payment: PaymentMethodData?, initialFundAmount: Float, maximumAllowableOutstandingBalance: Float): LiveData<Resource<Wallet>> =
        loadResource(service.createWallet(WalletService.CreateBody(offerId, payment?.cardId, payment?.paypalId, payment?.token, initialFundAmount, maximumAllowableOutstandingBalance))) {
            wallets = null
        }

    fun getOffers(): LiveData<Resource<List<Offer>>> = loadResource(service.getOffers())

    fun getTransactions(walletId: Long): LiveData<Resource<List<Wallet.Transaction>>> = loadResource(service.getTransactions(walletId))

    /**
     * Sets what reloads the wallet [walletId] ([payment]), whether it reloads by itself and by how
     * much; the wallets are fetched again next time.
     */
    fun updateWallet(walletId: Long, payment: PaymentMethodData?, autoRecharge: Boolean, amount: Float?): LiveData<Resource<Wallet>> =
        loadResource(service.updateWallet(walletId, WalletService.UpdateBody(payment?.cardId, payment?.paypalId, payment?.token, autoRecharge, amount))) {
            wallets = null
        }

    /** Deletes the wallet [walletId]; the wallets are fetched again next time. */
    fun deleteWallet(walletId: Long): LiveData<Resource<Wallet>> = loadResource(service.deleteWallet(walletId)) { wallets = null }
}
