/*
 * A thin view model that hands the fragment the repository's transaction LiveData for a wallet id,
 * with no caching or transformation of its own.
 */
package wallet.transactions

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject

class WalletTransactionsViewModel @Inject constructor(
    private val walletRepository: WalletRepository
) : ViewModel() {
    fun getTransactions(walletId: Long): LiveData<Resource<List<Wallet.Transaction>>> =
        walletRepository.getTransactions(walletId)
}
