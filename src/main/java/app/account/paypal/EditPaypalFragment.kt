package app.account.paypal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.binding.ViewEditPaypalBinding
import app.payments.view.CardListSharedViewModel
import di.Injector
import dialog.AlertDialogBuilder
import extensions.hideKeyboard
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.utils.viewBinding
import ui.base.BaseFragment

/**
 * Display Edit PayPal Screen.
 */
class EditPaypalFragment(args: Bundle) : BaseFragment(args) {

    lateinit var viewModel: EditPaypalViewModel
    private lateinit var cardListSharedViewModel: CardListSharedViewModel
    override var screenName = "account_edit_paypal"
    private val editPaypalBinding: ViewEditPaypalBinding by viewBinding(ViewEditPaypalBinding::bind)

    companion object {
        fun newInstance() = EditPaypalFragment(Bundle())
    }

    private fun observeSessions() {
        // Runs on each delete tap. A dialog refuses the delete while any session is open or while
        // a wallet was last seen reloading from PayPal. Otherwise the wallets are fetched again
        // before deleting.
        viewModel.getSessions().reObserve(this) { sessionResource ->
            when (sessionResource.status) {
                Status.SUCCESS -> {
                    editPaypalBinding.deleteButton.loading = false
                    // If the sessions call succeeds with no data, both checks are skipped and the
                    // flow goes straight to the wallet check.
                    sessionResource.data?.let { sessions ->
                        val openSession = sessions.find { it.endTime == null }
                        // A session with no end time counts as still open.
                        if (openSession != null) {
                            showConfirmDialog()
                            return@reObserve
                        }
                        // Set by observeWallets from the list loaded when the view was created. It
                        // stays false until that load succeeds.
                        if (viewModel.isPaypalChecked()) {
                            showConfirmDialog()
                            return@reObserve
                        }
                    }
                    // Only reached when no open session and no PayPal-reloaded wallet blocked the
                    // delete.
                    observeWalletsForDeleteCheck()
                }
                Status.ERROR -> {
                    editPaypalBinding.deleteButton.loading = false
                    onLoadError()
                }
                Status.LOADING -> editPaypalBinding.deleteButton.loading = true
            }
        }
    }

    private fun observeWallets() {
        viewModel.getWallets().reObserve(this) { walletResource ->
            when (walletResource.status) {
                Status.SUCCESS -> {
                    // Null wallet data counts as having no PayPal-reloaded wallet.
                    val check = walletResource.data?.any { it.reload_paypal_id != null } == true
                    viewModel.setPaypalChecked(check)
                }
                Status.ERROR -> onLoadError()
                else -> {}
            }
        }
    }

    private fun deletePaypal() {
        analyticsClient.logEvent("account_paypal_delete")
        viewModel.deletePaypal().reObserve(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    // The shared view model is scoped to the activity, so the card list still sees
                    // this flag after this screen is left.
                    cardListSharedViewModel.flag.value = true
                    navigateBack()
                }
                Status.ERROR -> showDeleteError()
                Status.LOADING -> showDeleteLoading()
            }
        }
    }

    private fun observeWalletsForDeleteCheck() {
        viewModel.getWallets().reObserve(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    // The fresh list decides the path. A wallet reloading from PayPal needs the
                    // gated token updated before the PayPal delete; otherwise the delete runs
                    // right away.
                    resource.data.orEmpty().any { it.reload_paypal_id != null }.also { paypalWallet ->
                        if (paypalWallet) {
                            observeGatedToken()
                        } else {
                            deletePaypal()
                        }
                    }
                }
                Status.ERROR -> showDeleteError()
                Status.LOADING -> showDeleteLoading()
            }
        }
    }

    private fun observeGatedToken() {
        viewModel.updateGatedToken().observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    deletePaypal()
                }
                Status.ERROR -> {
                    showDeleteError()
                }
                Status.LOADING -> {
                    showDeleteLoading()
                }
            }
        }
    }

    private fun bindDeleteButton() {
        editPaypalBinding.deleteButton.button?.setOnClickListener {
            // Each tap restarts the whole check chain from the sessions load.
            observeSessions()
        }
    }

    private fun showDeleteError() {
        editPaypalBinding.deleteButton.loading = false
        showMessage(R.string.error_generic)
    }

    private fun showDeleteLoading() {
        editPaypalBinding.deleteButton.loading = true
        this.activity?.also {
            hideKeyboard(editPaypalBinding.paypalEditText, it)
        }
    }

    private fun showConfirmDialog() {
        val ctx = activity
        val builder = AlertDialogBuilder(ctx as AppCompatActivity)
        builder.setMessage(R.string.account_address_delete_paypal_error_header)
        builder.setPositiveButton(R.string.common_ok) { dialog, _ ->
            dialog.cancel()
        }
        builder.create().show()
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        editPaypalBinding.descriptionText.text = activity?.getString(R.string.account_address_paypal_link_card)
        setupToolbar(editPaypalBinding.toolbar)
        observeWallets()
        bindDeleteButton()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup
    ) = inflater.inflate(R.layout.view_edit_paypal, container, false)

    override fun onCreate() {
        super.onCreate()
        Injector.inject(this)
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        activity?.window?.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // The shared card list view model needs the host activity. Without one, creation fails
        // here instead of leaving the lateinit field unset.
        if (activity != null) {
            cardListSharedViewModel = ViewModelProvider(activity as FragmentActivity)
                .get(CardListSharedViewModel::class.java)
        } else {
            throw Exception("Invalid Activity")
        }
    }
}
