package app.checkout

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import app.display.BaseConfirmPaymentController
import io.parking.core.R

/**
 * Wallet reload confirmation dialog - allows users to be notified of a wallet reload and
 *  confirm / cancel if they do not wish to have the reload occur.
 *
 * @param reloadFee - fee being charged to reload the wallet
 */
fun BaseConfirmPaymentController.showWalletReloadDialog(
    reloadFee: String,
    confirm: () -> Unit
) {
    // Without an activity, no dialog appears and confirm is never called.
    val activity = this.activity ?: return
    val alertDialogBuilder = AlertDialog.Builder(activity)

    val layoutInflater: LayoutInflater = activity.layoutInflater
    // With attachToRoot set to false, the parent only supplies layout params. The cast throws if
    // view is null.
    val walletReloadLayout = layoutInflater.inflate(
        R.layout.wallet_reload_dialog_layout, view as ViewGroup, false)

    //logging markers
    val reloadShown = if (isExtendingSession) {
        "extend_session_wallet_reload_alert"
    } else {
        "create_session_wallet_reload_alert"
    }
    analyticsTracker.logEvent(reloadShown)

    //apply any dynamic text to the dialog
    val walletReloadText: TextView = walletReloadLayout.requireViewById(R.id.wallet_reload_text)
    // The confirm and cancel event names follow the same extend/create split as the shown event.
    val reloadConfirm = if (isExtendingSession) {
        "extend_session_wallet_reload_confirm"
    } else {
        "create_session_wallet_reload_confirm"
    }
    val reloadCancel = if (isExtendingSession) {
        "extend_session_wallet_reload_cancel"
    } else {
        "create_session_wallet_reload_cancel"
    }
    val confirmText = if (isExtendingSession) {
        resources?.getString(R.string.done_text)
    } else resources?.getString(R.string.confirm)
    walletReloadText.text = resources
        ?.getString(R.string.wallet_reload_warning, reloadFee)

    //apply logic to both buttons
    alertDialogBuilder.setPositiveButton(confirmText)
    { di: DialogInterface, _ ->
        analyticsTracker.logEvent(reloadConfirm)
        // confirm runs before the dialog closes. Cancel never calls it.
        confirm.invoke()
        di.dismiss()
    }
    alertDialogBuilder.setNegativeButton(R.string.cancel)
    { di: DialogInterface, _ ->
        analyticsTracker.logEvent(reloadCancel)
        di.dismiss()
    }
    alertDialogBuilder.setView(walletReloadLayout)
        .create()
        .show()
}
