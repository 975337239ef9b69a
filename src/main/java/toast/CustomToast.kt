/*
 * Builds a message through create and shows it as a short toast.
 */
package toast

import android.content.Context
import android.widget.Toast

/** A message for [CustomToast]. */
class ToastMessage private constructor(val text: String) {
    companion object {
        fun create(text: String) = ToastMessage(text)
    }
}

/** A short toast showing a [ToastMessage]. */
class CustomToast(private val context: Context) {

    private var message: ToastMessage? = null

    fun setMessage(message: ToastMessage): CustomToast = apply { this.message = message }

    fun show() {
        // Without setMessage the toast is empty; each call makes a new toast.
        Toast.makeText(context, message?.text ?: "", Toast.LENGTH_SHORT).show()
    }
}
