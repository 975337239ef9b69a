/*
 * Binds an already inflated view to the wallet-transactions layout, for use as a view-binding
 * factory.
 */
package wallet.transactions

import android.view.View
import io.parking.core.databinding.ViewWalletTransactionsBinding

internal object TransactionsBindingFactory : (View) -> ViewWalletTransactionsBinding {
    override fun invoke(p0: View): ViewWalletTransactionsBinding = ViewWalletTransactionsBinding.bind(p0)
}
