/*
 * Creates a cancelable BottomSheetDialog whose content is one fixed layout resource; the builder
 * offers no settings.
 */
package bottomsheet

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetBuilder(private val context: Context) {

    fun create(): BottomSheetDialog {
        return BottomSheetDialog(context).apply {
            setCancelable(true)
            setContentView(2131558617)
        }
    }
}
