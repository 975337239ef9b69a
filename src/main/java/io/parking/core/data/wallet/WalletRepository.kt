package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.payments.loadResource
import javax.inject.Inject
import javax.inject.Singleton

/** The account's wallets; the last list loaded is given again unless a reload is forced. */
@Singleton
class WalletRepository @Inject constructor(private val service: WalletService) {
    private var wallets: List<Wallet>? = null

    fun getWallets(forceReload: Boolean): LiveData<Resource<List<Wallet>>> {
        val cached = wallets
        if (!forceReload && cached != null) return MutableLiveData(Resource.success(cached))
        return loadResource(service.getWallets()) { wallets = it }
    }
}
