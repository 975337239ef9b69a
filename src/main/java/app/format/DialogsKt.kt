/*
 * Builds and shows Material dialogs from inflated layouts: a wait dialog with an OK button, a
 * prompt leading to the system location settings, and a yes/cancel confirmation. openInBrowser
 * hands a URL to openUrl. Every layout is inflated with a null parent and placed in a dialog
 * through MaterialAlertDialogBuilder. Button handlers dismiss the dialog and run the caller's
 * callback where one exists.
 */
package app.format

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.parking.core.R

fun showDialog(context: Context, cancelable: Boolean? = false, onDismiss: () -> Unit = {}, callback: () -> Unit) {
    // Only an explicit false, which is also the default, skips the dialog and runs callback at
    // once. True and null both fall through and show the dialog.
    if (cancelable == false) {
        callback.invoke()
        return
    }
    val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    val builder = MaterialAlertDialogBuilder(context)
    val view = layoutInflater.inflate(R.layout.dialog_please_wait, null)
    val alertDialog: AlertDialog = builder.setView(view).create()
    alertDialog.show()
    // The OK handler also fires this listener because it dismisses the dialog before running
    // callback, so pressing OK triggers both onDismiss and callback.
    alertDialog.setOnDismissListener { onDismiss.invoke() }
    view?.findViewById<Button>(R.id.dialog_ok_button)?.setOnClickListener {
        alertDialog.dismiss()
        callback.invoke()
    }
}

fun showLocationSettingsDialog(context: Context) {
    val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    val builder = MaterialAlertDialogBuilder(context)
    val inflate = layoutInflater.inflate(R.layout.dialog_location_settings, null)
    val alertDialog = builder.setView(inflate).create()
    alertDialog.show()

    inflate.findViewById<Button>(R.id.yes_btn)?.setOnClickListener {
        // Opens the system location source settings screen, then closes the prompt. The No button
        // only closes it.
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        alertDialog.dismiss()
    }

    inflate.findViewById<Button>(R.id.no_btn)?.setOnClickListener {
        alertDialog.dismiss()
    }

}

fun showConfirmDialog(context: Context, onDismiss: () -> Unit = {}, callback: () -> Unit) {
    val builder = MaterialAlertDialogBuilder(context)
    val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    val layout = layoutInflater.inflate(R.layout.dialog_confirm, null)
    val dialog = builder.setView(layout).create()
    dialog.setCanceledOnTouchOutside(true)

    // The buttons and the dismiss listener are set on the builder, so they belong to the dialog
    // that the final builder.show() creates.
    builder.setPositiveButton(R.string.yes) { di: DialogInterface, i: Int ->
        di.dismiss()
        // The dialog is dismissed before callback runs, so onDismiss fires for Yes as well as for
        // Cancel.
        callback.invoke()
    }
    builder.setNegativeButton(R.string.cancel) { di: DialogInterface, i: Int ->
        di.dismiss()
    }
    builder.setOnDismissListener { onDismiss.invoke() }
    builder.show()
}

/** Opens [url] in a browser ([openUrl]); [onError] runs when nothing on the device can open it. */
fun openInBrowser(controller: ui.base.BaseFragment, url: String, onError: () -> Unit) = openUrl(controller, url, onError)
