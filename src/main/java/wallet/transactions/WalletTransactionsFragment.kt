/*
 * Screen listing one wallet's transactions. The wallet id and currency come from arguments written
 * by newInstance. On attach, the toolbar and RecyclerView are set up, then the view model's
 * transaction LiveData is observed and each Resource is routed through handleResult to the status
 * views and the adapter. It also gets the activity-scoped edit-wallet view model and flags it as
 * updated when a debit status is present.
 */
package wallet.transactions

import analytics.Analytics
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import io.parking.core.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import io.parking.core.databinding.ViewWalletTransactionsBinding
import ui.base.BaseFragment
import ui.wallet.SharedEditWalletViewModel
import io.parking.core.ui.widgets.StatusViews
import io.parking.core.utils.viewBinding
import javax.inject.Inject

class WalletTransactionsFragment constructor(args: Bundle) : BaseFragment(args) {
    @Inject lateinit var viewModel: WalletTransactionsViewModel

    private val binding by viewBinding(TransactionsBindingFactory)

    private lateinit var transactionAdapter: TransactionAdapter

    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel

    /**
     * A single observer instance, created with the fragment, is reused each time the LiveData is
     * observed.
     */
    private val resultObserver = Observer<Resource<List<Wallet.Transaction>>> {
        handleResult(it)
    }

    private fun setupRecyclerView(binding: ViewWalletTransactionsBinding) {
        val activity = activity as Context
        // Falls back to USD when the argument is missing.
        val currency = args.getString("wallet_currency", "USD")

        transactionAdapter = TransactionAdapter(activity, currency)
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            // The status views act as the list's empty view.
            emptyView = binding.statusViews
            adapter = transactionAdapter
        }
    }

    private fun handleResult(result: Resource<List<Wallet.Transaction>>) {
        when (result.status) {
            // If view returns null, the state change is skipped silently.
            Status.LOADING -> view
                ?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.LOADING)
            Status.SUCCESS -> {
                // Null data is not treated as empty: it falls to the else branch, shows
                // SUCCESS_LOAD and leaves the adapter's previous list in place.
                if (result.data?.isEmpty() == true) {
                    view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.EMPTY)
                } else {
                    view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.SUCCESS_LOAD)
                    result.data?.let { transactionAdapter.setTransactions(it) }
                }
            }
            Status.ERROR -> {
                view?.findViewById<StatusViews>(R.id.statusViews)?.setState(StatusViews.State.ERROR)
                view?.findViewById<StatusViews>(R.id.statusViews)
                    ?.setMessage(resources?.getString(R.string.wallet_transactions_error), null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View {
        return inflater.inflate(R.layout.view_wallet_transactions, container, false)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        val binding = binding
        with(binding.appBarBinding.toolbar) {
            setupToolbar(this)
            this.title = activity?.getString(R.string.wallet_transactions_title)
        }
        // This must come before observing, because handleResult writes to transactionAdapter, a
        // lateinit that throws if a result arrives before it is assigned.
        setupRecyclerView(binding)
        // A missing wallet_id argument reads as 0.
        viewModel.getTransactions(args.getLong("wallet_id")).reObserve(this, resultObserver)
        // Scoped to the activity, so the edit-wallet view model is shared with other fragments of
        // that activity. Throws if there is no activity.
        sharedEditWalletViewModel = (activity
            ?: throw Exception("Invalid Activity"))
            .let { ViewModelProvider(it as FragmentActivity).get(SharedEditWalletViewModel::class.java) }

        // Any non-null debit status marks the shared view model as updated, and nothing is reset
        // when it is null.
        val debitStatus = sharedEditWalletViewModel.getDebitStatus()
        if (debitStatus != null) {
            sharedEditWalletViewModel.setUpdated(true)
        }
    }

    override fun onCreated() {
        super.onCreated()
        Analytics.register(this)
    }

    override val screenName = "wallet_transactions"

    companion object Factory {
        /**
         * The keys here must match those read in setupRecyclerView and onAttach.
         */
        fun newInstance(walletId: Long, walletCurrency: String): WalletTransactionsFragment {
            return WalletTransactionsFragment(Bundle().apply {
                putLong("wallet_id", walletId)
                putString("wallet_currency", walletCurrency)
            })
        }
    }
}
