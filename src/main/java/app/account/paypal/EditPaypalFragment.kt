/*
 * Shows the PayPal edit screen and runs a guarded delete of the linked PayPal account. On view
 * creation it reads the wallets and stores in the view model whether any wallet has a
 * reload_paypal_id. Pressing delete loads the sessions. It shows a refusal dialog if a session is
 * open or that flag is set; otherwise it reads the wallets again. If a wallet still references
 * PayPal it refreshes the gated token before deleting; otherwise it deletes at once. On success it
 * sets the activity-scoped shared flag and goes back, and loading and error states drive the
 * button spinner and a generic message.
 */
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
import dialogs.AlertDialogBuilder
import extensions.hideKeyboard
import io.parking.core.R
import io.parking.core.data.Status
import io.parking.core.data.reObserve
import io.parking.core.utils.viewBinding
import ui.base.BaseFragment
import javax.inject.Inject

/**
 * Display Edit PayPal Screen.
 */
class EditPaypalFragment(args: Bundle) : BaseFragment(args) {

    /**
     * Set by Injector.inject in onCreated; as a lateinit, reading it before that throws.
     */
    @Inject
    lateinit var viewModel: EditPaypalViewModel
    /**
     * Obtained from the host activity, so the flag set after a successful delete is seen by
     * anything else getting this view model from the same activity.
     */
    private lateinit var cardListSharedViewModel: CardListSharedViewModel
    override var screenName = "account_edit_paypal"
    private val editPaypalBinding: ViewEditPaypalBinding by viewBinding(ViewEditPaypalBinding::bind)

    companion object {
        fun newInstance() = EditPaypalFragment(Bundle())
    }

    private fun observeSessions() {
        viewModel.getSessions().reObserve(this) { sessionResource ->
            when (sessionResource.status) {
                Status.SUCCESS -> {
                    editPaypalBinding.deleteButton.setLoading(false)
                    sessionResource.data?.let { sessions ->
                        val openSession = sessions.find { it.endTime == null }
                        if (openSession != null) {
                            showConfirmDialog()
                            return@reObserve
                        }
                        // The flag comes from the wallet read started in onViewCreated; until that
                        // read succeeds it stays false and does not block.
                        if (viewModel.isPaypalChecked()) {
                            showConfirmDialog()
                            return@reObserve
                        }
                    }
                    // Also reached when SUCCESS carries null data, so a missing session list does
                    // not block the delete.
                    observeWalletsForDeleteCheck()
                }
                Status.ERROR -> {
                    editPaypalBinding.deleteButton.setLoading(false)
                    onLoadError()
                }
                Status.LOADING -> editPaypalBinding.deleteButton.setLoading(true)
            }
        }
    }

    private fun observeWallets() {
        viewModel.getWallets().reObserve(this) { walletResource ->
            when (walletResource.status) {
                Status.SUCCESS -> {
                    // A null data list gives null == true, which is false, so the flag is cleared.
                    val check = walletResource.data?.any { it.reload_paypal_id != null } == true
                    viewModel.setPaypalChecked(check)
                }
                Status.ERROR -> onLoadError()
                else -> {}
            }
        }
    }

    private fun deletePaypal() {
        analytics().logEvent("account_paypal_delete")
        viewModel.deletePaypal().reObserve(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    // Set before leaving the screen so observers of the shared view model can
                    // react to the removal.
                    cardListSharedViewModel.flag.value = true
                    onBackPressed()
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
                    // For example, wallets [A with reload_paypal_id null, B with it set] give
                    // true, so the gated token is refreshed before deleting; an empty or null list
                    // gives false and deletes directly.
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
        // The delete starts only from SUCCESS, so an error here leaves PayPal linked and shows the
        // generic message.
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
        // Because of the ?. call, no listener is set when the binding has no inner button; each
        // click starts a new session check.
        editPaypalBinding.deleteButton.button?.setOnClickListener {
            observeSessions()
        }
    }

    private fun showDeleteError() {
        editPaypalBinding.deleteButton.setLoading(false)
        showMessage(R.string.error_generic)
    }

    private fun showDeleteLoading() {
        editPaypalBinding.deleteButton.setLoading(true)
        // The keyboard is hidden only while the fragment is attached to an activity.
        this.activity?.also {
            editPaypalBinding.paypalEditText.hideKeyboard(it)
        }
    }

    private fun showConfirmDialog() {
        val ctx = activity
        // The cast throws if activity is null or is not an AppCompatActivity; OK only cancels the
        // dialog, leaving PayPal linked.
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

    override fun onCreated() {
        super.onCreated()
        Injector.inject(this)
        // ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens.
        activity?.window?.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Fails hard when detached, since the shared view model can only come from the activity.
        if (activity != null) {
            cardListSharedViewModel = ViewModelProvider(activity as FragmentActivity)
                .get(CardListSharedViewModel::class.java)
        } else {
            throw Exception("Invalid Activity")
        }
    }
}
