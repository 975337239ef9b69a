/*
 * Holds the message set on it and shows it as a long snackbar on the activity's content view.
 */
package snackbar

import android.app.Activity
import com.google.android.material.snackbar.Snackbar

/** Shows a [SnackbarMessage] over the activity's content. */
class SnackbarBuilder(private val activity: Activity) {
    private var message: SnackbarMessage? = null

    fun message(message: SnackbarMessage) = apply { this.message = message }

    fun setMessage(message: SnackbarMessage) = message(message)

    fun show() {
        // Without a set message, show does nothing.
        message?.let {
            // Throws when the activity has no content view.
            Snackbar.make(activity.findViewById<android.view.View>(android.R.id.content)!!, it.text, Snackbar.LENGTH_LONG).show()
        }
    }
}
