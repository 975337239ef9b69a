package app.format

import android.view.View
import androidx.appcompat.app.c_2

/**
 * Ignores the clicked view, so one instance can serve any button of the given dialog.
 */
class DismissClickListener(private val dialog: c_2) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
