/*
 * setMessage keeps one notification, replacing any earlier one, and show displays its text as a
 * long toast; show before setMessage does nothing.
 */
package notification

import android.content.Context
import android.widget.Toast

/** Shows a notification's text as a toast. */
class ToastBuilder(private val context: Context) {
    private var message: NotificationConfig? = null

    fun setMessage(message: NotificationConfig): ToastBuilder {
        this.message = message
        return this
    }

    fun show() {
        message?.let { Toast.makeText(context, it.text, Toast.LENGTH_LONG).show() }
    }
}
